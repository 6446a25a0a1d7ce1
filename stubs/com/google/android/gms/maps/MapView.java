// Stand-in for Google Maps (a renderer inside Google Play services): the view that shows a map; it hands the map over once the view is attached, and notes when the view is destroyed.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

  private final GoogleMap googleMap = new GoogleMap(this);
  private boolean destroyed;

  public MapView(Context context) {
    super(context);
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
    destroyed = true;
  }

  /** Whether the renderer has released this view's map. */
  public boolean isDestroyed() {
    return destroyed;
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    post(() -> callback.onMapReady(googleMap));
  }
}
