// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the base of native modules.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {

  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule() {
    this(null);
  }

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final Activity getCurrentActivity() {
    return reactContext == null ? null : reactContext.getCurrentActivity();
  }
}
