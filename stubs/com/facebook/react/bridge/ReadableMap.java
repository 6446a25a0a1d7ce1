// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a JS object handed to native code.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMap getMap(String name);
}
