// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the context of a React instance. The JS side's device event emitter keeps each emitted name
// and payload, for the JS side to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {

  private final Map<String, List<Object>> emittedEvents;
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
    this.emittedEvents = new ConcurrentHashMap<>();
  }

  protected ReactContext(Context base, ReactContext eventsOf) {
    super(base);
    this.emittedEvents = eventsOf.emittedEvents;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) ->
            emittedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
    return jsInterface.cast(emitter);
  }

  /** The payloads emitted to JS under this event name, oldest first. */
  public List<Object> getEmittedEvents(String eventName) {
    return emittedEvents.getOrDefault(eventName, new ArrayList<>());
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }
}
