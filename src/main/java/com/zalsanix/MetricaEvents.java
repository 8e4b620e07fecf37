/*
 * Sends analytics events to YandexMetrica when the user opens, calls, locates on a map or visits
 * the website of a member, offer or event. Each public method chooses an event name, an attribute
 * label and a display name. Every method ends in reportEvent, which puts the name under the label,
 * adds the city's name and, when one is given, the navigation source's title. Event items get
 * their label and open-event name from their type. Only open events carry a navigation source.
 */
package com.zalsanix;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class MetricaEvents {

    public static void onMemberOpened(
            Member member, NavigationSource navigationSource, DatabaseHelper dbHelper) {
        reportEvent("Открытие участника",
                "Участник", member.getName(),
                navigationSource, member.getCity(), dbHelper);
    }

    public static void onMemberShownOnMap(Member member, DatabaseHelper dbHelper) {
        onShownOnMap("Участник", member.getName(), member.getCity(), dbHelper);
    }

    public static void onMemberWebsiteOpened(Member member, DatabaseHelper dbHelper) {
        onWebsiteOpened("Участник", member.getName(), member.getCity(), dbHelper);
    }

    public static void onMemberCalled(Member member, DatabaseHelper dbHelper) {
        onCalled("Участник", member.getName(), member.getCity(), dbHelper);
    }

    public static void onOfferOpened(
            Offer offer, NavigationSource navigationSource, DatabaseHelper dbHelper) {
        reportEvent("Открытие акции",
                "Акция", offer.getDescription(), navigationSource,
                offer.getCity(), dbHelper);
    }

    public static void onOfferShownOnMap(Offer offer, DatabaseHelper dbHelper) {
        onShownOnMap("Акция", offer.getDescription(), offer.getCity(), dbHelper);
    }

    public static void onOfferWebsiteOpened(Offer offer, DatabaseHelper dbHelper) {
        onWebsiteOpened("Акция", offer.getDescription(), offer.getCity(), dbHelper);
    }

    public static void onEventOpened(
            Event event, NavigationSource navigationSource, DatabaseHelper dbHelper) {
        reportEvent(getEventOpenTitle(event),
                getEventAttrName(event),
                event.getName(), navigationSource, event.getCity(), dbHelper);
    }

    public static void onEventShownOnMap(Event event, DatabaseHelper dbHelper) {
        onShownOnMap(getEventAttrName(event), event.getName(), event.getCity(), dbHelper);
    }

    public static void onEventCalled(Event event, DatabaseHelper dbHelper) {
        onCalled(getEventAttrName(event), event.getName(), event.getCity(), dbHelper);
    }

    /**
     * POSTER and TICKET share one label and COUPON has its own; any other type throws the
     * exception that the type itself creates.
     */
    private static String getEventAttrName(Event event) {
        final String srcAttrTitle;
        switch (event.getType()) {
            case POSTER:
            case TICKET:
                srcAttrTitle = "Афиша";
                break;
            case COUPON:
                srcAttrTitle = "Купон";
                break;
            default:
                throw event.getType().newUnsupportedEventTypeException();
        }
        return srcAttrTitle;
    }

    /**
     * Maps the event type to the open-event name using the same grouping as getEventAttrName, and
     * throws the same exception for any other type.
     */
    private static String getEventOpenTitle(Event event) {
        final String eventName;
        switch (event.getType()) {
            case POSTER:
            case TICKET:
                eventName = "Открытие афиши";
                break;
            case COUPON:
                eventName = "Открытие купона";
                break;
            default:
                throw event.getType().newUnsupportedEventTypeException();
        }
        return eventName;
    }

    /**
     * Passes a null navigation source, so the event has no "Переход из" attribute; onCalled and
     * onWebsiteOpened do the same.
     */
    private static void onShownOnMap(
            String srcAttrTitle, String srcAttrName, City city, DatabaseHelper dbHelper) {
        reportEvent("Показать на карте", srcAttrTitle, srcAttrName,
                null, city, dbHelper);
    }

    private static void onCalled(
            String srcAttrTitle, String srcAttrName, City city, DatabaseHelper dbHelper) {
        reportEvent("Позвонить", srcAttrTitle, srcAttrName,
                null, city, dbHelper);
    }

    private static void onWebsiteOpened(
            String srcAttrTitle, String srcAttrName, City city, DatabaseHelper dbHelper) {
        reportEvent("Перейти на сайт", srcAttrTitle, srcAttrName,
                null, city, dbHelper);
    }

    /**
     * For example, onMemberCalled produces event "Позвонить" with attributes "Участник" set to the
     * member's name and "Город" set to the city's name.
     */
    private static void reportEvent(
            String eventName, String srcAttrTitle, String srcAttrName,
            NavigationSource navigationSource, City city, DatabaseHelper dbHelper) {
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put(srcAttrTitle, srcAttrName);

        // refresh reloads the city's columns from the database before its name is read, so the
        // reported name comes from the stored row.
        dbHelper.getCityDao().refresh(city);
        eventAttributes.put("Город", city.getName());

        if (navigationSource != null) {
            eventAttributes.put("Переход из", navigationSource.getTitle());
        }

        YandexMetrica.reportEvent(eventName, eventAttributes);
    }
}
