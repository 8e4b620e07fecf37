// Stand-in for Yandex MapKit's OverlayManager: keeps the map's overlays (drawn in the order added) and
// the device-location item.
package ru.yandex.yandexmapkit;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;

public class OverlayManager {

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MyLocationItem myLocation;

    OverlayManager(Context context) {
        myLocation = new MyLocationItem(context);
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public MyLocationItem getMyLocation() {
        return myLocation;
    }

    List<Overlay> getOverlays() {
        return overlays;
    }
}
