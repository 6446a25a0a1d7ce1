// Stand-in for Google Maps (a renderer inside Google Play services): makes icon images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

  public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
    return new BitmapDescriptor(bitmap);
  }

  public static BitmapDescriptor defaultMarker() {
    return new BitmapDescriptor(null);
  }
}
