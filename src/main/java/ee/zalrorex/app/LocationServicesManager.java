/*
 * Tells JavaScript whether the device's GPS location provider is switched on. init must store a
 * context before locationServicesEnabled is called, since the check reads that static field.
 */
package ee.zalrorex.app;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LocationServicesManager extends ReactContextBaseJavaModule {

  private static Context context;

  public static void init(Context context) {
    LocationServicesManager.context = context;
  }
  @ReactMethod
  public void locationServicesEnabled(Promise promise) {
    try {
      LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
      // Only the GPS provider is checked, so a device with network location on but GPS off
      // resolves false. Any exception rejects the promise with its message as the error code.
      boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
      promise.resolve(enabled);
    } catch (Exception e) {
      promise.reject(e.getMessage(), e);
    }
  }


  @NonNull
  @Override
  public String getName() {
    return "LocationServicesManager";
  }
}
