// Stand-in for Google Maps' GoogleMap: no rendering; keeps the camera (within the zoom preferences), the shapes and the listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private float minZoom = 2f;
    private float maxZoom = 21f;
    private boolean myLocationEnabled;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;

    GoogleMap() {
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** Applies the update, then calls the move and idle listeners as a map does after a pan. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        if (moveListener != null) moveListener.onCameraMove();
        // Unlike a real map, both listeners fire synchronously inside this call, and animateCamera
        // moves at once with no animation.
        if (idleListener != null) idleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
        zoom = Math.max(minZoom, zoom);
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
        zoom = Math.min(maxZoom, zoom);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options.getPoints(), polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options.getCenter(), circles);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        polygons.clear();
        circles.clear();
    }

    /** The polygons on the map, oldest first. */
    public List<Polygon> getPolygons() {
        // Returns the live list, so removing a shape through it or through remove() changes the
        // map. The real GoogleMap has no getter for its shapes.
        return polygons;
    }

    /** The circles on the map, oldest first. */
    public List<Circle> getCircles() {
        return circles;
    }
}
