// Stand-in for Google Maps (a renderer inside Google Play services): the view that shows a map; it hands the map over once the view is attached.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

  private final GoogleMap googleMap = new GoogleMap(this);

  public MapView(Context context) {
    super(context);
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onResume() {
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    post(() -> callback.onMapReady(googleMap));
  }
}
