/*
 * Drives the real startup path and prints what it finds instead of asserting, so its output has to
 * be read by eye. It reads which names the bridge resolves, the splash dialog's state, and one
 * live call into NetworkModule. Each read that depends on posted main-thread work comes after the
 * main looper is idled.
 */
package ee.zalrorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import ee.zalrorex.app.module.NetworkModule;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as Android does (MainApplication, then MainActivity), plays the
 * JS half's part and prints what the app did. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("Started " + app.getClass().getSimpleName() + " and " + activity.getClass().getSimpleName()
            + ", component " + activity.getMainComponentName());
    Dialog splash = ShadowDialog.getLatestDialog();
    System.out.println("Splash shown: " + (splash != null && splash.isShowing()));

    // Runs work posted during setup first, so the React context built at startup can be read
    // below.
    shadowOf(Looper.getMainLooper()).idle();
    ReactApplicationContext context =
            (ReactApplicationContext) app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // A name that is not registered prints missing instead of stopping the run.
    for (String name : new String[] {"BarkingMap", "NetworkModule", "CleverTapManager", "LocationServicesManager", "SplashScreen"}) {
      NativeModule module = context.getNativeModule(name);
      System.out.println("Native module " + name + ": " + (module == null ? "missing" : module.getClass().getName()));
    }
    System.out.println("View manager GMap: " + context.getViewManager("GMap").getClass().getName());
    // If NetworkModule were not registered, this call on null would throw and end the run.
    System.out.println("NetworkModule.getState(): " + ((NetworkModule) context.getNativeModule("NetworkModule")).getState());

    ((SplashScreenModule) context.getNativeModule("SplashScreen")).hide();
    // The hide is posted to the main thread, so the looper is idled again before isShowing is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Splash shown after JS hid it: " + splash.isShowing());
  }
}
