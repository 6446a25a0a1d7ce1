/*
 * Checks MainActivity startup end to end under Robolectric. It covers the splash timing with and
 * without a network, the window's cutout mode, links handed to the Branch module, the modules the
 * React host registers, and the GPS check in the location module. Every test goes through start,
 * which sets the network state before the activity is built, because the tests expect startup to
 * choose the splash behaviour from it.
 */
package ee.zalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;


import com.facebook.react.bridge.ReactApplicationContext;

import ee.zalrorex.app.module.NetworkModule;

import io.branch.rnbranch.RNBranchModule;

import java.time.Duration;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends AppTest {

  private final MainApplication app = app();

  /**
   * Offline is simulated by clearing the active network info, while online keeps Robolectric's
   * default connected network. The activity is launched with a VIEW intent carrying a link, so
   * every start here is also a link start.
   */
  private ActivityController<MainActivity> start(boolean online) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (!online) {
      shadowOf(connectivity).setActiveNetworkInfo(null);
    }
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/park"));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
    // Drains the tasks posted during setup, such as creating the React context, before the tests
    // read any state.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  @Test
  public void offlineStartShowsSplashForDelayThenHidesIt() {
    ActivityController<MainActivity> controller = start(false);
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    // At 2400 ms the splash is still up, and 200 ms later, at 2600 ms in total, it is gone. So an
    // offline start hides it after a delay of more than 2400 ms and at most 2600 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
    assertTrue(splash.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertFalse(splash.isShowing());

    MainActivity activity = controller.get();
    assertEquals("BarkingAppV2", activity.getMainComponentName());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    // The launch intent's data becomes the Branch session link, and a later newIntent becomes its
    // latest intent.
    assertEquals(Uri.parse("https://link.example/park"), RNBranchModule.getSessionLink());
    Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/next"));
    controller.newIntent(next);
    assertEquals(next, RNBranchModule.getLatestIntent());
  }

  @Test
  public void onlineStartKeepsSplashUntilJsHidesIt() {
    start(true);
    Dialog splash = ShadowDialog.getLatestDialog();
    // Five seconds is well past the offline delay, so an online start waits for JS to hide the
    // splash.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(splash.isShowing());

    ((SplashScreenModule) reactContext().getNativeModule("SplashScreen")).hide();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(splash.isShowing());
  }

  @Test
  public void hostRegistersModulesAndGetStateFollowsTheDevice() {
    start(true);
    ReactApplicationContext context = reactContext();
    // NetworkModule is left out of this loop because it is fetched and cast below.
    for (String name : new String[] {"BarkingMap", "CleverTapManager", "LocationServicesManager", "SplashScreen"}) {
      assertNotNull(name, context.getNativeModule(name));
    }
    assertNotNull(context.getViewManager("GMap"));
    NetworkModule network = (NetworkModule) context.getNativeModule("NetworkModule");
    assertTrue(network.getState());
    // getState is expected to read connectivity on each call: clearing the active network flips
    // the next result without a restart.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(network.getState());
  }

  @Test
  public void locationServicesEnabledResolvesWhetherGpsIsOn() {
    start(true);
    LocationServicesManager location = (LocationServicesManager) reactContext().getNativeModule("LocationServicesManager");
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // One RecordingPromise collects both resolutions in the order the calls were made.
    RecordingPromise promise = new RecordingPromise();
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    location.locationServicesEnabled(promise);
    // With GPS off and only the network provider on, the expected result is false, so the check
    // depends on the GPS provider alone.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    location.locationServicesEnabled(promise);
    assertEquals(List.of(true, false), promise.values);
  }
}
