// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the JS promise that an asynchronous module method settles.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
