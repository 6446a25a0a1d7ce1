// Stand-in for Google Maps (a renderer inside Google Play services): the outline of a new polygon;
// its colours are the renderer's business and are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

  final List<LatLng> points = new ArrayList<>();

  public PolygonOptions add(LatLng point) {
    points.add(point);
    return this;
  }

  public PolygonOptions strokeColor(int color) {
    return this;
  }

  public PolygonOptions fillColor(int color) {
    return this;
  }

  public PolygonOptions strokeWidth(float width) {
    return this;
  }
}
