// Stand-in for Google Maps (a renderer inside Google Play services): keeps the camera, the markers and the polygons, and calls the camera-move listener on the
// main thread after each camera change, as the renderer does once it has drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface CancelableCallback {
    void onFinish();

    void onCancel();
  }

  private final MapView view;
  private final List<Marker> markers = new ArrayList<>();
  private final List<Polygon> polygons = new ArrayList<>();
  private LatLng target = new LatLng(0, 0);
  private float zoom = 2;
  private OnMarkerClickListener onMarkerClickListener;
  private OnCameraMoveListener onCameraMoveListener;

  GoogleMap(MapView view) {
    this.view = view;
  }

  public void moveCamera(CameraUpdate update) {
    target = update.target;
    zoom = update.zoom;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (onCameraMoveListener != null) {
        onCameraMoveListener.onCameraMove();
      }
    });
  }

  public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    moveCamera(update);
    if (callback != null) {
      callback.onFinish();
    }
  }

  public CameraPosition getCameraPosition() {
    return new CameraPosition(target, zoom);
  }

  public Projection getProjection() {
    return new Projection(view, target, zoom);
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options, markers);
    markers.add(marker);
    return marker;
  }

  public Polygon addPolygon(PolygonOptions options) {
    Polygon polygon = new Polygon(options, polygons);
    polygons.add(polygon);
    return polygon;
  }

  public void clear() {
    markers.clear();
    polygons.clear();
  }

  public void setMyLocationEnabled(boolean enabled) {
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    onMarkerClickListener = listener;
  }

  public void setOnCameraMoveListener(OnCameraMoveListener listener) {
    onCameraMoveListener = listener;
  }

  /** The markers on the map, shown or hidden. */
  public List<Marker> getMarkers() {
    return new ArrayList<>(markers);
  }

  public List<Polygon> getPolygons() {
    return new ArrayList<>(polygons);
  }

  /** A tap on a marker, as the renderer reports it. */
  public boolean tap(Marker marker) {
    return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
  }
}
