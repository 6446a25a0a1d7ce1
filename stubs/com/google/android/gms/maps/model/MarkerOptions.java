// Stand-in for Google Maps (a renderer inside Google Play services): what a new marker looks like and where it stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

  LatLng position;
  BitmapDescriptor icon;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions title(String title) {
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }
}
