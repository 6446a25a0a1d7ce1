// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the application that holds the React host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
