// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a JS object built by native code.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
}
