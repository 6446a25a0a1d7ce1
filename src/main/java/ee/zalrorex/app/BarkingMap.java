/*
 * Registers a React Native native module under the JavaScript name BarkingMap that exposes no
 * methods.
 */
package ee.zalrorex.app;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class BarkingMap extends ReactContextBaseJavaModule {

  BarkingMap(ReactApplicationContext context) {
    super(context);
  }

  @NonNull
  @Override
  public String getName() {
    return "BarkingMap";
  }

}
