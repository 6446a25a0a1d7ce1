/*
 * Exercises the GMap view manager through the commands JS sends, against a MapView rendered with
 * Robolectric's native graphics so that marker bitmaps have real pixels. Before each test the
 * fixture sets up a fresh React context and a host activity holding the map view, then waits for
 * the GoogleMap from its async callback. The command helper dispatches an id with its arguments
 * and idles the main looper so the result is visible. Assertions read markers, polygons and the
 * camera; they judge a marker's size by its icon width and its colour by the icon's centre pixel.
 * URL markers are fetched from a local HTTP server.
 */
package ee.zalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMapTest extends AppTest {

  /**
   * Base position: every place shares LNG and differs only in latitude.
   */
  private static final double LAT = 59.4370;
  private static final double LNG = 24.7536;
  /**
   * Expected centre-pixel colours in ARGB, named after the zone they are expected for. SB_DISABLED
   * is what an SB place shows when it is not available now.
   */
  private static final int SB = 0xFF1E88E5;
  private static final int SB_DISABLED = 0xFF616161;
  private static final int P24 = 0xFF43A047;
  private static final int YT = 0xFFFDD835;

  private ReactApplicationContext context;
  private GMap gMap;
  private MapView view;
  /**
   * Set by showMap before each test; it stays null until getMapAsync's callback runs.
   */
  private GoogleMap map;

  @Before
  public void showMap() {
    context = start();
    gMap = (GMap) context.getViewManager("GMap");
    // The view is created with a themed context bound to a real activity and set as that
    // activity's content, so the MapView is attached.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = gMap.createView(new ThemedReactContext(context, activity));
    activity.setContentView(view);
    // The callback is delivered through the main looper, which waitFor idles until map is set.
    view.getMapAsync(googleMap -> map = googleMap);
    waitFor(() -> map != null);
  }

  /**
   * Arguments are wrapped in a JavaOnlyArray as the bridge would pass them. Idling afterwards lets
   * posted map updates land before the assertions run.
   */
  private void command(String commandId, Object... args) {
    gMap.receiveCommand(view, commandId, new JavaOnlyArray(new ArrayList<>(Arrays.asList(args))));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Builds a place with the keys the manager reads. Longitude is always LNG, and markerType and
   * markerUrl may be null.
   */
  private static Map<String, Object> place(int id, double lat, String type, String zone, boolean availableNow, String markerType, String markerUrl) {
    Map<String, Object> place = new HashMap<>();
    place.put("id", id);
    place.put("latitude", lat);
    place.put("longitude", LNG);
    place.put("name", "Place " + id);
    place.put("type", type);
    place.put("zone", zone);
    place.put("availableNow", availableNow);
    place.put("markerType", markerType);
    place.put("markerUrl", markerUrl);
    return place;
  }

  /**
   * A plain available parking place in zone SB with no marker type or URL.
   */
  private static Map<String, Object> parking(int id, double lat) {
    return place(id, lat, "PARKING", "SB", true, null, null);
  }

  /**
   * Hidden markers are skipped. A place can hold both a small dot and a large marker with one of
   * them hidden, as the marker counts in the tests show.
   */
  private List<Marker> shown() {
    List<Marker> shown = new ArrayList<>();
    for (Marker marker : map.getMarkers()) {
      if (marker.isVisible()) {
        shown.add(marker);
      }
    }
    return shown;
  }

  private Marker shownFor(int placeId) {
    for (Marker marker : shown()) {
      // Tags hold the place id as an Integer, so equals against the boxed int matches only that
      // id.
      if (marker.getTag().equals(placeId)) {
        return marker;
      }
    }
    throw new AssertionError("no marker for place " + placeId);
  }

  private static int colour(Marker marker) {
    Bitmap icon = marker.getIcon().getBitmap();
    // The colour is sampled at the centre pixel, so edges and anti-aliasing do not affect it.
    return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
  }

  /**
   * Builds a polygon path of latitude and longitude maps at LNG, in the shape JS sends.
   */
  private static List<Object> path(double... lats) {
    List<Object> path = new ArrayList<>();
    for (double lat : lats) {
      path.add(new HashMap<>(Map.of("latitude", lat, "longitude", LNG)));
    }
    return path;
  }

  @Test
  public void mapFollowsTheJsCommands() {
    // The map-ready event is sent once, and the camera starts at zoom 10.
    assertEquals(1, context.getEmittedEvents("onMapReady").size());
    assertEquals(10f, map.getCameraPosition().zoom, 0);

    // Only two of the three places are shown; place 3 lies over a degree of latitude from the
    // others. At zoom 10, place 2's icon is the 16-pixel dot.
    command("SET_PLACES", parking(1, LAT), parking(2, LAT + 0.003), parking(3, 58.38));
    assertEquals(2, shown().size());
    assertEquals(16, shownFor(2).getIcon().getBitmap().getWidth());

    // SET_MAP_CENTER takes latitude, longitude and zoom. At zoom 14 the shown icons become the
    // 40-pixel large markers.
    command("SET_MAP_CENTER", LAT, LNG, 14.0);
    assertEquals(2, shown().size());
    Marker large = shownFor(2);
    assertEquals(40, large.getIcon().getBitmap().getWidth());
    // The tap is consumed, opens the info window, and moves the camera to zoom 16 centred on the
    // place. It also emits onMarkerClick with placeId as a string.
    assertTrue(map.tap(large));
    assertTrue(large.isInfoWindowShown());
    assertEquals(16f, map.getCameraPosition().zoom, 0);
    assertEquals(LAT + 0.003, map.getCameraPosition().target.latitude, 0);
    assertEquals("2", ((ReadableMap) context.getEmittedEvents("onMarkerClick").get(0)).getString("placeId"));

    Map<String, Object> zone = new HashMap<>(Map.of("path", path(LAT, LAT + 0.01, LAT + 0.02)));
    // A later SET_MAP_POLYGON replaces the earlier polygons rather than adding to them: two zones,
    // then one, leaves a single polygon with its three points.
    command("SET_MAP_POLYGON", zone, zone);
    command("SET_MAP_POLYGON", zone);
    assertEquals(1, map.getPolygons().size());
    assertEquals(3, map.getPolygons().get(0).getPoints().size());

    // The pin moves the camera to itself. The five markers are the pin plus a dot and a large
    // marker for each of the two places.
    command("ADD_ADDRESS_PIN", 59.5, 24.9);
    assertEquals(59.5, map.getCameraPosition().target.latitude, 0);
    assertEquals(5, map.getMarkers().size()); // the pin, and each place's dot and large marker
    command("REMOVE_ADDRESS_PIN");
    assertEquals(4, map.getMarkers().size());

    // A null argument array for SET_PLACES clears every place marker instead of failing.
    gMap.receiveCommand(view, "SET_PLACES", null);
    assertEquals(0, map.getMarkers().size());
    command("SET_PLACES", parking(1, 59.5));
    // CLEAR_MAP removes markers and polygons alike.
    command("CLEAR_MAP");
    assertTrue(map.getMarkers().isEmpty() && map.getPolygons().isEmpty());
  }

  @Test
  public void unmountedMapViewIsDestroyed() {
    // Dropping the view instance is expected to destroy the MapView.
    gMap.onDropViewInstance(view);
    assertTrue(view.isDestroyed());
  }

  @Test
  public void iconsFollowTypeZoneAvailabilityAndMarkerType() {
    // Each row holds the place id, the expected large-marker colour at zoom 14 and the dot colour
    // at zoom 10. PROMO and DISCOUNT change only the large marker of available SB places (rows 7
    // and 8). An unavailable SB place takes SB_DISABLED whatever its markerType (row 9). CAR_WASH
    // and EV_CHARGING take their own colour over the zone (rows 10 and 11). OTHER gets the SB
    // large icon but its zone's dot (row 12).
    int[][] expected = { // place id, large marker colour, small dot colour
        {1, 0xFFE53935, 0xFFE53935}, {2, YT, YT}, {3, P24, P24}, {4, 0xFFBDBDBD, 0xFFBDBDBD},
        {5, SB, SB}, {6, SB_DISABLED, SB_DISABLED}, {7, 0xFF8E24AA, SB}, {8, 0xFFFB8C00, SB},
        {9, SB_DISABLED, SB_DISABLED}, {10, 0xFF00ACC1, 0xFF00ACC1}, {11, 0xFFD81B60, 0xFFD81B60}, {12, SB, P24}};
    // The same places are checked at zoom 14 for large markers, then at zoom 10 below for dots.
    command("SET_MAP_CENTER", LAT, LNG, 14.0);
    command("SET_PLACES",
        place(1, LAT, "PARKING", "EUROPARK", false, null, null), place(2, LAT, "PARKING", "YT", false, null, null),
        place(3, LAT, "PARKING", "P24", true, null, null), place(4, LAT, "PARKING", "P24", false, null, null),
        place(5, LAT, "PARKING", "SB", true, null, null), place(6, LAT, "PARKING", "SB", false, null, null),
        place(7, LAT, "PARKING", "SB", true, "PROMO", null), place(8, LAT, "PARKING", "SB", true, "DISCOUNT", null),
        place(9, LAT, "PARKING", "SB", false, "PROMO", null), place(10, LAT, "CAR_WASH", "P24", false, null, null),
        place(11, LAT, "EV_CHARGING", "YT", true, null, null), place(12, LAT, "OTHER", "P24", true, null, null));
    for (int[] row : expected) {
      assertEquals("large " + row[0], row[1], colour(shownFor(row[0])));
    }
    command("SET_MAP_CENTER", LAT, LNG, 10.0);
    for (int[] row : expected) {
      assertEquals("small " + row[0], row[2], colour(shownFor(row[0])));
    }
  }

  @Test
  public void zoomThresholdSwitchesBetweenDotsAndLargeMarkers() {
    command("SET_PLACES", parking(1, LAT));
    // The switch point is zoom 13.5: at 13.4 the 16-pixel dot stays, and at 13.5 the 40-pixel
    // marker replaces it.
    command("SET_MAP_CENTER", LAT, LNG, 13.4);
    assertEquals(16, shownFor(1).getIcon().getBitmap().getWidth());
    command("SET_MAP_CENTER", LAT, LNG, 13.5);
    assertEquals(1, shown().size());
    assertEquals(40, shownFor(1).getIcon().getBitmap().getWidth());
    // Back at 13.0 only one marker is shown while both exist, so switching sizes hides a marker
    // rather than removing it.
    command("SET_MAP_CENTER", LAT, LNG, 13.0);
    assertEquals(1, shown().size());
    assertEquals(2, map.getMarkers().size());

    // A non-numeric argument is ignored and the camera stays at zoom 13.0.
    command("SET_MAP_CENTER", "not a number");
    assertEquals(13.0f, map.getCameraPosition().zoom, 0);
  }

  @Test
  public void onlyPlacesInViewGetMarkersUntilTheCameraReachesThem() {
    command("SET_MAP_CENTER", LAT, LNG, 14.0);
    command("SET_PLACES", parking(1, LAT + 0.005), parking(2, LAT + 0.05));
    // At zoom 14 only place 1, which is near the centre, has a marker. Place 2, 0.05 degrees
    // north, gets none, not even a hidden one, and place 1 has no dot because none was needed yet.
    assertEquals(1, map.getMarkers().size());
    command("SET_MAP_CENTER", LAT + 0.05, LNG, 14.0);
    // Moving the camera to place 2 creates its marker, giving two.
    assertEquals(2, map.getMarkers().size());
    shownFor(2);
  }

  /** Serves a green 69x80 SVG at /marker.svg and a 404 at /missing.svg, counting each fetch. */
  private static HttpServer markerServer(AtomicInteger svgFetches, AtomicInteger failedFetches) throws Exception {
    // Port 0 lets the system choose a free port; callers read it back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/marker.svg", exchange -> {
      byte[] svg = "<svg xmlns='http://www.w3.org/2000/svg' width='69' height='80'><rect width='69' height='80' fill='#00FF00'/></svg>".getBytes();
      exchange.sendResponseHeaders(200, svg.length);
      exchange.getResponseBody().write(svg);
      exchange.close();
      svgFetches.incrementAndGet();
    });
    server.createContext("/missing.svg", exchange -> {
      // A length of -1 sends the 404 with no response body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      failedFetches.incrementAndGet();
    });
    server.start();
    return server;
  }

  @Test
  public void urlMarkerIsFetchedOncePerUrlAndFailuresKeepTheNormalIcon() throws Exception {
    AtomicInteger svgFetches = new AtomicInteger();
    AtomicInteger failedFetches = new AtomicInteger();
    HttpServer server = markerServer(svgFetches, failedFetches);
    try {
      String base = "http://localhost:" + server.getAddress().getPort();
      command("SET_MAP_CENTER", LAT, LNG, 14.0);
      command("SET_PLACES", place(1, LAT, "PARKING", "SB", true, null, base + "/marker.svg"),
          place(2, LAT, "PARKING", "SB", true, null, base + "/marker.svg"),
          place(3, LAT, "PARKING", "YT", true, null, base + "/missing.svg"));
      // Before any fetch completes, places show their normal zone icon.
      assertEquals(YT, colour(shownFor(3)));
      // The fetched SVG comes out 69 pixels wide, its own width at the default density. Places 1
      // and 2 share one URL, and the missing URL fails once.
      waitFor(() -> shownFor(1).getIcon().getBitmap().getWidth() == 69
              && shownFor(2).getIcon().getBitmap().getWidth() == 69 && failedFetches.get() == 1);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0xFF00FF00, colour(shownFor(1)));
      // A failed fetch leaves the normal YT icon in place.
      assertEquals(YT, colour(shownFor(3)));
      // Two places with the same URL cause a single fetch, so downloads are shared per URL.
      assertEquals(1, svgFetches.get());
    } finally {
      server.stop(0);
    }
  }

  @Test
  @Config(qualifiers = "hdpi")
  public void urlMarkerIsScaledByFractionalDensity() throws Exception {
    HttpServer server = markerServer(new AtomicInteger(), new AtomicInteger());
    try {
      command("SET_MAP_CENTER", LAT, LNG, 14.0);
      command("SET_PLACES", place(1, LAT, "PARKING", "SB", true, null,
          "http://localhost:" + server.getAddress().getPort() + "/marker.svg"));
      // The centre colour changes to the SVG's fill once the fetched icon replaces the default.
      waitFor(() -> colour(shownFor(1)) == 0xFF00FF00);
      Bitmap icon = shownFor(1).getIcon().getBitmap();
      // hdpi is 1.5 times the baseline density. 69 × 1.5 = 103.5 comes out as 103, and 80 × 1.5 =
      // 120, so the scale is fractional rather than a whole-number factor.
      assertEquals(103, icon.getWidth());
      assertEquals(120, icon.getHeight());
    } finally {
      server.stop(0);
    }
  }
}
