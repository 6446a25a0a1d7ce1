// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a JS array handed to native code.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  double getDouble(int index);

  ReadableMap getMap(int index);
}
