// Stand-in for Yandex MapKit's ScreenPoint: a point in the map view's pixels.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {

    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Used by the stand-in map itself. */
    public float getX() {
        return x;
    }

    /** Used by the stand-in map itself. */
    public float getY() {
        return y;
    }
}
