// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a module that JS calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
