/*
 * Exposes the device's network state to JavaScript under the name Constant.MODULE_NETWORK and
 * leaves the check itself to NetworkUtil.
 */
package ee.zalrorex.app.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import ee.zalrorex.app.common.Constant;
import ee.zalrorex.app.util.NetworkUtil;

public class NetworkModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext context;

    public NetworkModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return Constant.MODULE_NETWORK;
    }

    /**
     * Being synchronous, the method hands JavaScript the boolean as a direct return value rather
     * than a promise, and blocks the JavaScript thread while findState runs.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean getState() {
        return NetworkUtil.findState(this.context);
    }
}
