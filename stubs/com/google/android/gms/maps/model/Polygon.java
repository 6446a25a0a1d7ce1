// Stand-in for Google Maps (a renderer inside Google Play services): a polygon on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

  private final PolygonOptions options;
  private final List<Polygon> map;

  public Polygon(PolygonOptions options, List<Polygon> map) {
    this.options = options;
    this.map = map;
  }

  public List<LatLng> getPoints() {
    return options.points;
  }

  public void remove() {
    map.remove(this);
  }
}
