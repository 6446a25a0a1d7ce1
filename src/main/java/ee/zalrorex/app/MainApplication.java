/*
 * Android application object that hosts React Native. Its ReactNativeHost builds the bridge from
 * the app's own NativePackages and the splash-screen package. onCreate then sets up the CleverTap
 * and location managers before any activity runs.
 */
package ee.zalrorex.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new NativePackages(), new SplashScreenReactPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    CleverTapManager.init(this);
    LocationServicesManager.init(this);
  }
}
