// Stand-in for Yandex MapKit's Overlay: a layer of markers. The map offers each tap and scroll to its
// overlays (topmost first) before it handles them itself; returning true consumes the gesture.
package ru.yandex.yandexmapkit.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;

public class Overlay implements Comparable {

    private final MapController mapController;

    // Items are added from the app's loading thread while the map draws on the main thread.
    private final List<OverlayItem> overlayItems = new CopyOnWriteArrayList<OverlayItem>();
    private volatile boolean visible = true;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        overlayItems.add(item);
    }

    public void clearOverlayItems() {
        overlayItems.clear();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    /** (x1, y1) is the previous position of the finger, (x2, y2) the current one. */
    public boolean onScroll(float x1, float y1, float x2, float y2) {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }

    /** Used by the stand-in map itself. */
    public boolean isVisible() {
        return visible;
    }

    /** Used by the stand-in map itself. */
    public List<OverlayItem> getOverlayItems() {
        return overlayItems;
    }
}
