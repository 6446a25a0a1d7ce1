// Stand-in for Google Maps (a renderer inside Google Play services): the part of the world in view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

  public final LatLngBounds latLngBounds;

  public VisibleRegion(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
  }
}
