/*
 * Holds the member, offer and event marker lists produced by MapMarkersBuilderTask, and can clear
 * the balloon state of every marker in them.
 */
package com.zalsanix.map;

import java.util.List;

public class MapMarkersHolder {
    private final List<IMapMarker> memberMarkers;
    private final List<IMapMarker> offerMarkers;
    private final List<IMapMarker> eventMarkers;

    public MapMarkersHolder(List<IMapMarker> memberMarkers, List<IMapMarker> offerMarkers, List<IMapMarker> eventMarkers) {
        this.memberMarkers = memberMarkers;
        this.offerMarkers = offerMarkers;
        this.eventMarkers = eventMarkers;
    }

    public List<IMapMarker> getMemberMarkers() {
        return memberMarkers;
    }

    public List<IMapMarker> getOfferMarkers() {
        return offerMarkers;
    }

    public List<IMapMarker> getEventMarkers() {
        return eventMarkers;
    }

    /**
     * Calls resetBalloon on every marker of all three lists; for a MemberMapMarker this drops the
     * cached balloon, so its next getBalloon call builds a new one.
     */
    public void resetMarkerBalloons() {
        for (IMapMarker marker : getMemberMarkers()) {
            marker.resetBalloon();
        }
        for (IMapMarker marker : getOfferMarkers()) {
            marker.resetBalloon();
        }
        for (IMapMarker marker : getEventMarkers()) {
            marker.resetBalloon();
        }
    }
}
