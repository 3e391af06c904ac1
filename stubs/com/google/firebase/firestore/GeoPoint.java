// Stand-in for Firestore's GeoPoint: an immutable latitude/longitude pair stored natively in documents.
package com.google.firebase.firestore;

public final class GeoPoint {
    private final double latitude;
    private final double longitude;

    /**
     * Unlike Firestore, no check that latitude lies in -90..90 and longitude in -180..180.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && Double.compare(latitude, ((GeoPoint) o).latitude) == 0
                && Double.compare(longitude, ((GeoPoint) o).longitude) == 0;
    }

    @Override
    public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override
    public String toString() { return "GeoPoint { latitude=" + latitude + ", longitude=" + longitude + " }"; }
}
