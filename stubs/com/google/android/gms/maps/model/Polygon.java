// Stand-in for Google Maps' Polygon: a polygon kept on the GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<Polygon> map;

    /** map: the map's polygon list, which holds this polygon until remove(). */
    public Polygon(List<LatLng> points, List<Polygon> map) {
        this.points = new ArrayList<>(points);
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
