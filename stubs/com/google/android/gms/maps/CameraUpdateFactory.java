// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point, to a zoom, or to fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    // Centres on the bounds at the zoom where their larger span fills the 360 degrees of zoom 0
    // halved once per level (the map clamps it to its zoom range); padding is not modelled.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        return new CameraUpdate(center, (float) (Math.log(360 / span) / Math.log(2)));
    }
}
