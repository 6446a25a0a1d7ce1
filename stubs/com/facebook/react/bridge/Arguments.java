// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): makes the maps that native code hands to JS.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
