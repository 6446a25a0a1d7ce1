// Stand-in for Google Maps (a renderer inside Google Play services): a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

  private final MarkerOptions options;
  private final List<Marker> map;
  private boolean visible = true;
  private boolean infoWindowShown;
  private Object tag;

  public Marker(MarkerOptions options, List<Marker> map) {
    this.options = options;
    this.map = map;
  }

  public LatLng getPosition() {
    return options.position;
  }

  public BitmapDescriptor getIcon() {
    return options.icon;
  }

  public void setIcon(BitmapDescriptor icon) {
    // Writes into the MarkerOptions this marker was built from, so markers sharing those options
    // change together; Google Maps markers do not alter their options.
    options.icon = icon;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public Object getTag() {
    return tag;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public void showInfoWindow() {
    infoWindowShown = true;
  }

  public boolean isInfoWindowShown() {
    return infoWindowShown;
  }

  public void remove() {
    map.remove(this);
  }
}
