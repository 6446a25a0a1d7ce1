/*
 * Registers the app's native pieces with React Native: one view manager, GMap, and four native
 * modules.
 */
package ee.zalrorex.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import ee.zalrorex.app.module.NetworkModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativePackages implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new GMap());
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Each call builds a new list with fresh module instances; only BarkingMap and
        // NetworkModule receive the React context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new BarkingMap(context));
        modules.add(new NetworkModule(context));
        modules.add(new CleverTapManager());
        modules.add(new LocationServicesManager());
        return modules;
    }
}
