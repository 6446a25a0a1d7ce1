// Stand-in for Google Maps (a renderer inside Google Play services): the part of the world that the view shows, worked out in Web Mercator from the camera and
// the view's size in pixels (256 dp of world at zoom 0).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

  private final VisibleRegion visibleRegion;

  Projection(View view, LatLng target, float zoom) {
    double worldSize = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    double x = (target.longitude + 180) / 360 * worldSize;
    double sinLat = Math.sin(Math.toRadians(target.latitude));
    double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
    double halfWidth = view.getWidth() / 2.0;
    double halfHeight = view.getHeight() / 2.0;
    LatLng southwest = new LatLng(latitude(y + halfHeight, worldSize), longitude(x - halfWidth, worldSize));
    LatLng northeast = new LatLng(latitude(y - halfHeight, worldSize), longitude(x + halfWidth, worldSize));
    visibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
  }

  private static double longitude(double x, double worldSize) {
    return x / worldSize * 360 - 180;
  }

  private static double latitude(double y, double worldSize) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
  }

  public VisibleRegion getVisibleRegion() {
    return visibleRegion;
  }
}
