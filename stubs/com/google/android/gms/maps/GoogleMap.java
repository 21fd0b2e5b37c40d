// Stand-in for Google Play services' GoogleMap (maps are not served here): keeps the map type and
// the camera, and turns a tap on SupportMapFragment's placeholder into the LatLng it reports to the
// OnMapClickListener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnMapClickListener onMapClickListener;
    /** The placeholder the map is shown in, once SupportMapFragment has made it. */
    View view;

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Moves the camera; fitting bounds needs the laid-out view, as with the real map. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Layout has not yet occurred for the map view.");
            }
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            double longitudeSpan = ne.longitude - sw.longitude;
            if (longitudeSpan < 0) {
                longitudeSpan += 360;
            }
            target = new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + longitudeSpan / 2);
            float density = view.getResources().getDisplayMetrics().density;
            double width = Math.max(1, view.getWidth() - 2 * update.padding) / density;
            double height = Math.max(1, view.getHeight() - 2 * update.padding) / density;
            double degreesPerDp = Math.max(longitudeSpan / width,
                    (ne.latitude - sw.latitude) / Math.cos(Math.toRadians(target.latitude)) / height);
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM,
                    Math.log(360 / (256 * degreesPerDp)) / Math.log(2)));
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
        }
    }

    /**
     * A tap at (x, y) px on the view reports the camera target moved by the tap's offset from the
     * view's centre, at 360 / (256 * 2^zoom) degrees of longitude per dp.
     */
    void tap(float x, float y) {
        if (onMapClickListener == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        double degreesPerDp = 360 / (256 * Math.pow(2, zoom));
        double longitude = target.longitude + (x - view.getWidth() / 2f) / density * degreesPerDp;
        double latitude = target.latitude
                - (y - view.getHeight() / 2f) / density * degreesPerDp * Math.cos(Math.toRadians(target.latitude));
        onMapClickListener.onMapClick(new LatLng(Math.max(-90, Math.min(90, latitude)),
                ((longitude + 180) % 360 + 360) % 360 - 180));
    }
}
