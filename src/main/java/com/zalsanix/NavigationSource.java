/*
 * Names the screen a user navigated from, with the title that MetricaEvents reports as an
 * analytics attribute.
 */
package com.zalsanix;

public enum NavigationSource {
    CATEGORY("Категория"), MAP("Карта"), NOTIFICATION("Уведомление"),
    SEARCH("Поиск"), MEMBER("Участник"), OFFER("Акция"), COUPON("Купон"),
    TICKET("Афиша");


    private final String title;

    NavigationSource(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
