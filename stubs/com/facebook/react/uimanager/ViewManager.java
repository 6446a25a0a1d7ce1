// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the base of view managers: creates a view for JS, takes its commands and hears when JS drops it.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public abstract class ViewManager<T extends View> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  /** Called when JS unmounts a view that this manager created. */
  public void onDropViewInstance(T view) {
  }

  public void receiveCommand(T root, String commandId, ReadableArray args) {
  }
}
