/*
 * Provides a Google Maps view for React Native. JavaScript mounts a MapView through
 * createViewInstance, and the map reports back through onMapReady. From then on, string commands
 * in receiveCommand set places, polygons, the centre and an address pin. Each place in placesList
 * can hold one large and one small marker, created lazily and only inside the visible region;
 * onCameraMove switches between the two sizes around zoom 13.5. Large markers can change to an SVG
 * icon fetched by URL on a background thread and cached. Map readiness and marker taps are sent to
 * JavaScript as device events.
 */
package ee.zalrorex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.caverock.androidsvg.SVG;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

/**
 * One manager instance holds all map state in its fields, so commands use the googleMap set by
 * whichever map last reached onMapReady.
 */
public class GMap extends SimpleViewManager<MapView> implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener {

  private final String COMMAND_CLEAR_MAP = "CLEAR_MAP";
  private final String COMMAND_SET_PLACES = "SET_PLACES";
  private final String COMMAND_SET_MAP_CENTER = "SET_MAP_CENTER";
  private final String COMMAND_SET_MAP_POLYGON = "SET_MAP_POLYGON";
  private final String COMMAND_ADD_ADDRESS_PIN = "ADD_ADDRESS_PIN";
  private final String COMMAND_REMOVE_ADDRESS_PIN = "REMOVE_ADDRESS_PIN";
  private final String PLACE_TYPE_PARKING = "PARKING";
  private final String PLACE_TYPE_CAR_WASH = "CAR_WASH";
  private final String PLACE_TYPE_EV_CHARGING = "EV_CHARGING";
  private final String CAMERA_MODE_LOW = "LOW";
  private final String CAMERA_MODE_HIGH = "HIGH";
  /**
   * A zoom of 13.5 or more selects CAMERA_MODE_LOW with large markers, and a lower zoom selects
   * CAMERA_MODE_HIGH with small dots. For example, zoom 14 gives LOW and zoom 12 gives HIGH.
   */
  private final double ZOOM_THRESHOLD = 13.5;

  /**
   * These icons are shared by all places and are filled in by initializeBitmapDescriptors once the
   * map is ready.
   */
  private BitmapDescriptor smallMarkerYT;
  private BitmapDescriptor smallMarkerSb;
  private BitmapDescriptor smallMarkerSbDisabled;
  private BitmapDescriptor smallMarkerEP;
  private BitmapDescriptor smallMarkerP24;
  private BitmapDescriptor smallMarkerP24Disabled;
  private BitmapDescriptor smallMarkerCarWash;
  private BitmapDescriptor smallMarkerEVCharging;
  private BitmapDescriptor largeMarkerParking;
  private BitmapDescriptor largeMarkerParkingDisabled;
  private BitmapDescriptor largeMarkerSbPromo;
  private BitmapDescriptor largeMarkerSbDiscount;
  private BitmapDescriptor largeMarkerP24;
  private BitmapDescriptor largeMarkerP24Disabled;
  private BitmapDescriptor largeMarkerEuropark;
  private BitmapDescriptor largeMarkerYT;
  private BitmapDescriptor largeMarkerCarWash;
  private BitmapDescriptor largeMarkerEVCharging;

  private BitmapDescriptor addressPin;

  private GoogleMap googleMap;
  private ThemedReactContext context;
  /**
   * This decides which marker size is shown. onMapReady sets it to HIGH, and onCameraMove
   * recomputes it on every move.
   */
  private String cameraMode = CAMERA_MODE_LOW;
  /**
   * It ends as the type of the last place in the latest setPlaces call.
   */
  private String activeServiceType = "";
  /**
   * Places in the order the command sent them. Each Place owns its markers, so those markers must
   * be removed from the map before the place is dropped from this list.
   */
  private final List<Place> placesList = new ArrayList<>();
  /**
   * Holds the polygons from the latest SET_MAP_POLYGON so that the next call can remove them.
   */
  private final ArrayList<Polygon> polygons = new ArrayList<>();
  private Marker addressPinMarker;
  /**
   * Keyed by the string form of the marker URL and written from the loader thread. For a URL that
   * failed, it holds the local fallback icon instead of a downloaded one.
   */
  private final ConcurrentHashMap<String, BitmapDescriptor> urlMarkersMap = new ConcurrentHashMap<>();
  /** One thread fetches the URL markers in turn, so a URL that is cached is not fetched again. */
  private final ExecutorService urlMarkerLoader = Executors.newSingleThreadExecutor();

  @Nonnull
  @Override
  public String getName() {
    return "GMap";
  }

  @NonNull
  @Override
  protected MapView createViewInstance(@NonNull ThemedReactContext reactContext) {
    // The context is kept for emitting events, reading resources and checking permissions;
    // creating a second view replaces it.
    this.context = reactContext;
    MapView mapView = new MapView(reactContext);
    // No fragment hosts this view, so the lifecycle calls are forwarded by hand. onCreate and
    // onResume are needed before the map draws, and getMapAsync later calls onMapReady on this
    // manager.
    mapView.onCreate(null);
    mapView.onResume();
    mapView.getMapAsync(this);
    return mapView;
  }

  @Override
  public void onDropViewInstance(@NonNull MapView view) {
    // JS unmounted the view: its map is paused and destroyed so that the renderer releases it.
    view.onPause();
    view.onDestroy();
    super.onDropViewInstance(view);
  }

  @Override
  public void onMapReady(@NonNull GoogleMap googleMap) {
    // googleMap is null until this point, so every command assumes onMapReady has already run.
    this.googleMap = googleMap;
    LatLng tallinn = new LatLng(59.4370, 24.7536);
    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tallinn, 10f));
    // Zoom 10 is below the threshold, so places sent before the first camera move get small dots.
    cameraMode = CAMERA_MODE_HIGH;
    this.googleMap.setOnMarkerClickListener(this);
    // The icons are built here because BitmapDescriptorFactory needs the maps library to be
    // initialised, which it is once a map is ready.
    initializeBitmapDescriptors();
    this.googleMap.setOnCameraMoveListener(this);
    // Tells JavaScript that it can start sending commands; the event carries no data.
    sendEvent(context, "onMapReady", null);
    Log.d("GMap", "Map ready");
  }

  //create marker bitmap from vector drawable
  private void initializeBitmapDescriptors() {
    smallMarkerYT = getBitmapFromVector(context, R.drawable.ic_dot_yt);
    smallMarkerSb = getBitmapFromVector(context, R.drawable.ic_dot_sb);
    smallMarkerSbDisabled = getBitmapFromVector(context, R.drawable.ic_dot_sb_disabled);
    smallMarkerEP = getBitmapFromVector(context, R.drawable.ic_dot_ep);
    smallMarkerP24 = getBitmapFromVector(context, R.drawable.ic_dot_p24);
    smallMarkerP24Disabled = getBitmapFromVector(context, R.drawable.ic_dot_p24_disabled);
    smallMarkerCarWash = getBitmapFromVector(context, R.drawable.ic_dot_carwash);
    smallMarkerEVCharging = getBitmapFromVector(context, R.drawable.ic_dot_evcharging);
    largeMarkerParking = getBitmapFromVector(context, R.drawable.ic_marker_sb);
    largeMarkerParkingDisabled = getBitmapFromVector(context, R.drawable.ic_marker_sb_disabled);
    largeMarkerSbPromo = getBitmapFromVector(context, R.drawable.ic_marker_sb_promo);
    largeMarkerSbDiscount = getBitmapFromVector(context, R.drawable.ic_marker_sb_discount);
    largeMarkerP24 = getBitmapFromVector(context, R.drawable.ic_marker_p24);
    largeMarkerP24Disabled = getBitmapFromVector(context, R.drawable.ic_marker_p24_disabled);
    largeMarkerEuropark = getBitmapFromVector(context, R.drawable.ic_marker_ep);
    largeMarkerYT = getBitmapFromVector(context, R.drawable.ic_marker_yt);
    largeMarkerCarWash = getBitmapFromVector(context, R.drawable.ic_marker_carwash);
    largeMarkerEVCharging = getBitmapFromVector(context, R.drawable.ic_marker_ev_charging);

    addressPin = getBitmapFromVector(context, R.drawable.ic_address_pin);
  }


  /**
   * Draws or reshows markers of the current size for places inside the visible bounds. A marker
   * that already exists is reused with setVisible, so each place has at most one marker of each
   * size. Markers of places that have left the view are not changed here.
   */
  private void addMarkersInViewPort() {
    Projection projection = googleMap.getProjection();
    VisibleRegion visibleRegion = projection.getVisibleRegion();
    LatLngBounds latLngBounds = visibleRegion.latLngBounds;

    for (Place place : placesList) {
      if (latLngBounds.contains(new LatLng(place.lat, place.lng))) {
        // LOW mode (zoom 13.5 or more) uses large markers, and HIGH mode uses small dots.
        if (cameraMode.equals(CAMERA_MODE_LOW)) {
          if (place.largeMarker == null) {
            addLargeMarker(place);
          } else {
            place.largeMarker.setVisible(true);
          }
        } else if (cameraMode.equals(CAMERA_MODE_HIGH)) {
          if (place.smallMarker == null) {
            addSmallMarker(place);
          } else {
            place.smallMarker.setVisible(true);
          }
        }
      }
    }
  }

  /**
   * Runs on the loader thread. On a cache miss it downloads the SVG, renders it into an 80 by 69
   * dp bitmap and caches the result. Any failure (network, parse or render) caches this place's
   * local large icon under the URL instead, so the URL is not tried again and later places that
   * share it get that same icon.
   */
  private BitmapDescriptor getMarkerBitmapDescriptorFromUrl(Place place, URL url) {

    final BitmapDescriptor bitmapDescriptor = urlMarkersMap.get(url.toString());

    if (bitmapDescriptor != null) {
      return bitmapDescriptor;
    } else {
      BitmapDescriptor bitmapDescriptorFromUrl;
      try {
        String svgMarker = IOUtils.toString(url.openConnection().getInputStream());
        SVG svg = SVG.getFromString(svgMarker);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The size scales with screen density; at density 2 the bitmap is 160 by 138 pixels.
        int height = (int) (displayMetrics.density * 80);
        int width = (int) (displayMetrics.density * 69);

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        svg.renderToCanvas(canvas);
        bitmapDescriptorFromUrl = BitmapDescriptorFactory.fromBitmap(bitmap);
        urlMarkersMap.put(url.toString(), bitmapDescriptorFromUrl);
      } catch (Exception e) {
        bitmapDescriptorFromUrl = getMarkerIcon(place);
        urlMarkersMap.put(url.toString(), bitmapDescriptorFromUrl);
      }
      return bitmapDescriptorFromUrl;
    }
  }

  /**
   * Adds or replaces the place's large marker and tags it with the place id, so that onMarkerClick
   * can report which place was tapped.
   */
  private void addLargeMarker(Place place) {
    //Adding a large marker
    LatLng markerPosition = new LatLng(place.lat, place.lng);
    // An icon already loaded from the URL is used first. Otherwise the local icon shows at once,
    // and the URL icon replaces it when loadUrlMarker finishes.
    BitmapDescriptor markerIcon = place.markerBitmapDescriptor != null ? place.markerBitmapDescriptor : getMarkerIcon(place);
    MarkerOptions markerOptions = new MarkerOptions()
            .position(markerPosition)
            .title(place.name)
            .icon(markerIcon);

    if (place.largeMarker != null) {
      place.largeMarker.remove();
    }
    place.largeMarker = this.googleMap.addMarker(markerOptions);
    place.largeMarker.setTag(place.id);
    // After a load, markerBitmapDescriptor is set and no further fetch is started. A call made
    // before the load finishes queues another task, which then finds the icon in the URL cache.
    if (place.markerBitmapDescriptor == null && place.markerUrl != null) {
      loadUrlMarker(place);
    }
  }

  /** Fetches the place's URL marker off the main thread, then shows it on its large marker. */
  private void loadUrlMarker(Place place) {
    urlMarkerLoader.execute(() -> {
      try {
        BitmapDescriptor icon = getMarkerBitmapDescriptorFromUrl(place, new URL(place.markerUrl));
        // The place and its marker are updated on the main thread, because Google Maps objects
        // must be changed on the UI thread. The update uses place.largeMarker as it is when the
        // posted task runs.
        new Handler(Looper.getMainLooper()).post(() -> {
          place.markerBitmapDescriptor = icon;
          place.largeMarker.setIcon(icon);
        });
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    });
  }

  /**
   * Works like addLargeMarker but for small dots, which never use URL icons.
   */
  private void addSmallMarker(Place place) {
    //Adding a small marker
    LatLng markerPosition = new LatLng(place.lat, place.lng);
    BitmapDescriptor markerIcon = getSmallMarkerIcon(place);
    MarkerOptions markerOptions = new MarkerOptions()
            .position(markerPosition)
            .title(place.name)
            .icon(markerIcon);

    if (place.smallMarker != null) {
      place.smallMarker.remove();
    }
    place.smallMarker = this.googleMap.addMarker(markerOptions);
    place.smallMarker.setTag(place.id);
  }

  /**
   * Car wash and EV charging places ignore the zone. Every other type, PARKING included, picks its
   * dot by zone. P24 and the default zone show a disabled dot when availableNow is false; for
   * example, zone P24 with availableNow false gives the disabled P24 dot.
   */
  private BitmapDescriptor getSmallMarkerIcon(Place place) {
    if (place.type.equals(PLACE_TYPE_CAR_WASH)) {
      return smallMarkerCarWash;
    } else if (place.type.equals(PLACE_TYPE_EV_CHARGING)) {
      return smallMarkerEVCharging;
    } else {
      switch (place.zone) {
        case "EUROPARK":
          return smallMarkerEP;
        case "YT":
          return smallMarkerYT;
        case "P24":
          return !place.availableNow ? smallMarkerP24Disabled : smallMarkerP24;
        default:
          return !place.availableNow ? smallMarkerSbDisabled : smallMarkerSb;
      }
    }
  }

  /**
   * Only PARKING places look at zone and markerType, and an unknown type gets the plain parking
   * marker. In the default zone, an unavailable place always gets the disabled marker, whatever
   * its markerType. For example, an available PARKING place in an unlisted zone with markerType
   * DISCOUNT gets largeMarkerSbDiscount.
   */
  private BitmapDescriptor getMarkerIcon(Place place) {
    if (place.type.equals(PLACE_TYPE_CAR_WASH)) {
      return largeMarkerCarWash;
    } else if (place.type.equals(PLACE_TYPE_EV_CHARGING)) {
      return largeMarkerEVCharging;
    } else if (place.type.equals(PLACE_TYPE_PARKING)) {
      switch (place.zone) {
        case "EUROPARK":
          return largeMarkerEuropark;
        case "YT":
          return largeMarkerYT;
        case "P24":
          return !place.availableNow ? largeMarkerP24Disabled : largeMarkerP24;
        default:
          if (!place.availableNow) {
            return largeMarkerParkingDisabled;
          } else {
            if (place.markerType != null) {
              if (place.markerType.equals("PROMO")) {
                return largeMarkerSbPromo;
              } else if (place.markerType.equals("DISCOUNT")) {
                return largeMarkerSbDiscount;
              }
            }
            return largeMarkerParking;
          }
      }
    } else {
      return largeMarkerParking;
    }
  }

  /**
   * Emits the event to JavaScript through the device event emitter; params may be null, as it is
   * for onMapReady.
   */
  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         @Nullable WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Only place markers carry a tag. The address pin is left to the map's default handling.
    if (marker.getTag() == null) {
      return false;
    }
    // The tag is the place id set by addLargeMarker or addSmallMarker, sent as a string.
    WritableMap payload = Arguments.createMap();
    payload.putString("placeId", String.valueOf(marker.getTag()));

    marker.showInfoWindow();
    // Zooms to 16 over 200 ms. That zoom is in LOW mode, so the camera moves switch the view to
    // large markers.
    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f), 200, null);
    sendEvent(context, "onMarkerClick", payload);
    // Returning true stops the map's default tap handling, which is why the info window is shown
    // by hand above.
    return true;
  }

  @Override
  public void receiveCommand(@NonNull MapView root, String commandId, ReadableArray args) {
    // The command ids are the string constants above, and an unknown id is ignored.
    super.receiveCommand(root, commandId, args);
    switch (commandId) {
      case COMMAND_CLEAR_MAP:
        clearMap();
        break;
      case COMMAND_SET_PLACES:
        setPlaces(args);
        break;
      case COMMAND_SET_MAP_CENTER:
        setMapCenter(args);
        break;
      case COMMAND_SET_MAP_POLYGON:
        setPlacePolygons(args);
        break;
      case COMMAND_ADD_ADDRESS_PIN:
        setAddressPin(args);
        break;
      case COMMAND_REMOVE_ADDRESS_PIN:
        removeAddressPin();
        break;
    }
  }

  private void clearMap() {
    // Removes every marker, polygon and the address pin from the map. The places are dropped too, so
    // that camera moves do not bring back some of their markers. polygons keeps its entries.
    googleMap.clear();
    placesList.clear();
  }

  private void setPlaces(@Nullable ReadableArray places) {

    // Old markers are removed before the list is cleared; otherwise they would stay on the map
    // with nothing referring to them.
    for (Place place : placesList) {
      if (place.largeMarker != null) {
        place.largeMarker.remove();
      }
      if (place.smallMarker != null) {
        place.smallMarker.remove();
      }
    }
    placesList.clear();


    // A null array counts as empty, so SET_PLACES with no data only removes all place markers.
    int numOfPlaces = places != null ? places.size() : 0;
    for (int i = 0; i < numOfPlaces; i++) {

      ReadableMap placeMap = places.getMap(i);

      Place place = new Place();
      place.id = placeMap.getInt("id");
      place.lat = placeMap.getDouble("latitude");
      place.lng = placeMap.getDouble("longitude");
      place.name = placeMap.getString("name");
      place.type = placeMap.getString("type");
      place.zone = placeMap.getString("zone");
      place.markerUrl = placeMap.getString("markerUrl");
      place.availableNow = placeMap.getBoolean("availableNow");
      place.markerType = placeMap.getString("markerType");
      placesList.add(place);

      // For example, places of type PARKING then CAR_WASH leave activeServiceType as CAR_WASH.
      if (!activeServiceType.equals(place.type)) {
        activeServiceType = place.type;
      }
    }

    // New places get markers at once only if they lie in the current view; the others get them as
    // the camera moves.
    addMarkersInViewPort();
  }

  private void setMapCenter(@Nullable ReadableArray center) {
    try {
      // args holds latitude, longitude and zoom in that order. A missing entry or null args is
      // caught below, and then the camera does not move.
      double lat = center.getDouble(0);
      double lng = center.getDouble(1);
      double zoom = center.getDouble(2);

      // The my-location layer is turned on only when fine location is granted, because enabling it
      // without that permission throws a SecurityException.
      int permissionCheck = ContextCompat.checkSelfPermission(context,
              Manifest.permission.ACCESS_FINE_LOCATION);
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        googleMap.setMyLocationEnabled(true);
      }

      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
              new LatLng(lat, lng),
              (float) zoom);
      googleMap.moveCamera(cameraUpdate);
      // Markers are refreshed for the new visible bounds, using the current mode.
      addMarkersInViewPort();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setPlacePolygons(@Nullable ReadableArray data) {
    try {
      // All polygons from the previous call are removed first, so each call replaces the whole
      // set.
      if (!polygons.isEmpty()) {
        for (int i = 0; i < polygons.size(); i++) {
          polygons.get(i).remove();
        }
        polygons.clear();
      }
      for (int i = 0; i < data.size(); i++) {

        // Each entry needs a path array of maps with latitude and longitude. If an entry is bad,
        // the polygons already added stay on the map and in the list.
        ReadableArray path = data.getMap(i).getArray("path");

        PolygonOptions polygonOptions = new PolygonOptions();
        for (int k = 0; k < path.size(); k++) {
          ReadableMap latLngMap = path.getMap(k);
          double lat = latLngMap.getDouble("latitude");
          double lng = latLngMap.getDouble("longitude");
          polygonOptions.strokeColor(0xff7a6dcc);
          polygonOptions.fillColor(0x335b5299);
          polygonOptions.strokeWidth(4);
          polygonOptions.add(new LatLng(lat, lng));
        }
        Polygon groundPolygon = googleMap.addPolygon(polygonOptions);
        polygons.add(groundPolygon);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Renders a vector drawable at its intrinsic pixel size into a bitmap used as a marker icon.
   */
  private static BitmapDescriptor getBitmapFromVector(Context context, int vectorResId) {
    // below line is use to generate a drawable.
    final Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), vectorResId, null);

    if (vectorDrawable != null) {

      // below line is use to create a bitmap for our
      // drawable which we have added.
      Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

      // below line is use to add bitmap in our canvas.
      Canvas canvas = new Canvas(bitmap);

      // below line is use to draw our
      // vector drawable in canvas.
      vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      vectorDrawable.draw(canvas);

      // after generating our bitmap we are returning our bitmap.
      return BitmapDescriptorFactory.fromBitmap(bitmap);
    } else {
      // A missing drawable falls back to the map's default marker, so the icon is never null.
      return BitmapDescriptorFactory.defaultMarker();
    }
  }

  /**
   * Only one address pin exists at a time: the old one is removed before args (latitude, then
   * longitude) are read.
   */
  private void setAddressPin(@Nullable ReadableArray args) {
    removeAddressPin();
    try {
      double lat = args.getDouble(0);
      double lng = args.getDouble(1);

      LatLng latLng = new LatLng(lat, lng);
      MarkerOptions markerOptions = new MarkerOptions()
              .position(latLng)
              .icon(addressPin);

      // The pin has no tag, so tapping it is not reported to JavaScript.
      addressPinMarker = this.googleMap.addMarker(markerOptions);
      // The camera jumps to the pin at zoom 16 with no animation.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void removeAddressPin() {
    // Nothing happens when no pin has been set yet.
    if (addressPinMarker != null) {
      addressPinMarker.remove();
    }
  }

  @Override
  public void onCameraMove() {
    // Runs at each step of a camera movement. For example, zooming out from 14 to 13 flips LOW to
    // HIGH: all large markers are hidden, and then small dots are drawn for places in view.
    String newCameraMode = CAMERA_MODE_LOW;
    if (googleMap.getCameraPosition().zoom < ZOOM_THRESHOLD) {
      newCameraMode = CAMERA_MODE_HIGH;
    }
    // Markers are hidden only when the mode changes, and the hiding covers every place, not just
    // those in view.
    if (!cameraMode.equals(newCameraMode)) {
      if (newCameraMode.equals(CAMERA_MODE_HIGH)) {
        for (Place place : placesList) {
          if (place.largeMarker != null) {
            place.largeMarker.setVisible(false);
          }
        }
      } else {
        for (Place place : placesList) {
          if (place.smallMarker != null) {
            place.smallMarker.setVisible(false);
          }
        }
      }
    }
    cameraMode = newCameraMode;
    // This is called on every move, so places that are panned into view get their markers too.
    addMarkersInViewPort();
  }
}
