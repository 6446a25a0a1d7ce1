// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): the application's React context, holding the native modules and view managers by name.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ReactContext {

  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final Map<String, ViewManager> viewManagers = new ConcurrentHashMap<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void register(List<NativeModule> modules, List<ViewManager> managers) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
    for (ViewManager manager : managers) {
      viewManagers.put(manager.getName(), manager);
    }
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public ViewManager getViewManager(String name) {
    return viewManagers.get(name);
  }
}
