// Stand-in for Google Maps' Circle: a circle kept on the GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final List<Circle> map;

    /** map: the map's circle list, which holds this circle until remove(). */
    public Circle(LatLng center, List<Circle> map) {
        this.center = center;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }
}
