// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): makes the React context, registers each package's modules and view managers in it and tells
// its listeners on the main thread.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Context applicationContext;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile ReactApplicationContext currentReactContext;
  private volatile boolean startedCreatingInitialContext;
  private Activity currentActivity;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    this.applicationContext = applicationContext;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public boolean hasStartedCreatingInitialContext() {
    return startedCreatingInitialContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public void createReactContextInBackground() {
    startedCreatingInitialContext = true;
    // Builds the whole context in one task on the main thread, unlike React Native, which builds
    // it on a background thread and only then calls the listeners on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      ReactApplicationContext context = new ReactApplicationContext(applicationContext);
      for (ReactPackage reactPackage : packages) {
        context.register(reactPackage.createNativeModules(context), reactPackage.createViewManagers(context));
      }
      context.setCurrentActivity(currentActivity);
      currentReactContext = context;
      for (ReactInstanceEventListener listener : listeners) {
        listener.onReactContextInitialized(context);
      }
    });
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    if (currentReactContext != null) {
      currentReactContext.setCurrentActivity(activity);
    }
  }
}
