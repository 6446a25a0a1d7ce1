/*
 * Forwards CleverTap notification-click payloads to JavaScript as the
 * CleverTapPushNotificationClicked device event. The click callback moves to the main looper and
 * sends at once if a React context exists. Otherwise it registers a listener that fires once,
 * sends when the context has been set up, and starts creating the context if that has not begun.
 * The payload is flattened into a map of string values first. The constructor's context must be
 * the application object that implements ReactApplication.
 */
package ee.zalrorex.app.notifications;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationListener implements CTPushNotificationListener {

    private Context context;

    public PushNotificationListener(Context context){
        this.context=context;
    }


    @Override
    public void onNotificationClickedPayloadReceived(final HashMap<String, Object> payload) {

        // The React instance manager is used on the main thread, where
        // createReactContextInBackground must be called.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // The cast fails with ClassCastException unless the stored context implements
                // ReactApplication.
                final ReactInstanceManager reactInstanceManager = ((ReactApplication)context).getReactNativeHost().getReactInstanceManager();
                ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
                if(reactContext!=null){
                    sendEvent("CleverTapPushNotificationClicked",getWritableMapFromMap(payload),reactContext);
                }
               else {

                    // We need to wait for the initialization of ReactContext,if it is null
                    reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                        @Override
                        public void onReactContextInitialized(ReactContext initializedContext) {
                            sendEvent("CleverTapPushNotificationClicked",getWritableMapFromMap(payload),initializedContext);
                            // The listener removes itself after the first send, so a later context
                            // reload does not send the same click again.
                            reactInstanceManager.removeReactInstanceEventListener(this);

                        }

                    });

                    // Starts context creation only if none is under way, so a running start-up is
                    // not begun twice.
                    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
                        reactInstanceManager.createReactContextInBackground();
                    }
                }
            }
        });


    }


    /**
     * Copies the map into a JSONObject and turns each value into its string form, so {"id": 5}
     * becomes "id" → "5". A null map gives an empty result.
     */
    private WritableMap getWritableMapFromMap(final Map<String, ? extends Object> map) {

        JSONObject mapJsonObject;

        if (map != null) {
            mapJsonObject = new JSONObject(map);
        } else {
            mapJsonObject = new JSONObject();
        }


        WritableMap writableMap = Arguments.createMap();
        Iterator<String> iterator = mapJsonObject.keys();

        while (iterator.hasNext()) {
            String key = null;
            String value = null;

            try {
                key = iterator.next();
                value = mapJsonObject.get(key).toString();

            } catch (Throwable t) {
                // A failure on one entry is logged and that entry is skipped, while the loop goes
                // on with the rest.
                Log.e("PushNotificationListener", t.getLocalizedMessage());
            }

            if (key != null && value != null) {
                writableMap.putString(key, value);
            }
        }

        return writableMap;
    }

    /**
     * Emit failures, for example when the context has been torn down, are logged and not rethrown
     * to the caller.
     */
    private void sendEvent(String eventName, Object params, ReactContext reactContext) {

        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Throwable t) {
            Log.e("PushNotificationListener", t.getLocalizedMessage());
        }
    }

}
