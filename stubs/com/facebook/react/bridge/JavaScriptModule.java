// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a module of the JS side that native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
