// Stand-in for Google Maps' CircleOptions: a circle's centre (radius and styles are accepted but not drawn).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }
}
