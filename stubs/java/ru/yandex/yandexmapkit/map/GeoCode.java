// Stand-in for Yandex MapKit's GeoCode: one reverse geocoding answer (kind "house" or "street", title
// "street, house" or "street", subtitle naming the city).
package ru.yandex.yandexmapkit.map;

public class GeoCode {

    private final String kind;
    private final String title;
    private final String subtitle;

    public GeoCode(String kind, String title, String subtitle) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
