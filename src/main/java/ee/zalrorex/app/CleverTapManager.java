/*
 * Bridges JavaScript calls to the CleverTap SDK. init stores a context and the default CleverTap
 * instance in static fields and registers the push listener. The React methods then log the user
 * in, push custom events and read the CleverTap ID. init must run before any React method is
 * called, because those methods read the static fields.
 */
package ee.zalrorex.app;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import ee.zalrorex.app.notifications.PushNotificationListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CleverTapManager extends ReactContextBaseJavaModule {

  /**
   * Static, so every instance of this module shares the context and CleverTap instance given to
   * init.
   */
  private static Context context;

  public static void init(Context context) {
    CleverTapManager.context = context;
    cleverTapInstance = CleverTapAPI.getDefaultInstance(context);
    cleverTapInstance.setCTPushNotificationListener(new PushNotificationListener(CleverTapManager.context));
  }

  private static CleverTapAPI cleverTapInstance;

  @ReactMethod
  public void identifyUser(Integer identity, String name, String email, String phone, String region, String language, String loginMethod,
                           boolean blacklisted, String mobileOperator, Double prepaidCredit, boolean wantsNotifications,
                           boolean wantsRunningSessionNotification) {
    // Only positive ids are sent; a zero or negative id skips the whole profile update.
    if (identity > 0) {
      try {
        HashMap<String, Object> profileUpdate = new HashMap<>();
        profileUpdate.put("Identity", identity);
        profileUpdate.put("Name", name);
        profileUpdate.put("Email", email);
        // A plus sign is put in front of the number as given, so 123 becomes +123.
        profileUpdate.put("Phone", "+" + phone);
        profileUpdate.put("Region", region);
        profileUpdate.put("Language", language);
        // Users are split into two groups by id parity: id 7 gets A and id 8 gets B.
        profileUpdate.put("Group", (identity % 2 == 0) ? "B" : "A");
        profileUpdate.put("Prepaid Credit", prepaidCredit);
        profileUpdate.put("Wants notifications", wantsNotifications);
        profileUpdate.put("Wants running session notification", wantsRunningSessionNotification);
        profileUpdate.put("Login method", loginMethod);
        profileUpdate.put("Blacklisted", blacklisted);
        profileUpdate.put("Mobile operator", mobileOperator);

        cleverTapInstance.onUserLogin(profileUpdate);
        // The notification channel is created again on every identify call, with maximum
        // importance.
        CleverTapAPI.createNotificationChannel(CleverTapManager.context, "barkingNotifications", "Notifications", "barking notifications", NotificationManager.IMPORTANCE_MAX, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void sendEvent(String eventName, String eventData) throws JSONException {
    try {
      // eventData must be a JSON object string. Only its top-level keys are copied, so nested
      // objects and arrays go in as JSONObject or JSONArray values. For example, {"a":1,"b":"x"}
      // gives the extras a=1 and b=x. Invalid JSON is caught below, and then no event is pushed.
      JSONObject event = new JSONObject(eventData);

      Iterator<String> iterator = event.keys();
      HashMap<String, Object> extras = new HashMap<>();
      while (iterator.hasNext()) {
        String key = iterator.next();
        extras.put(key, event.get(key));
      }
      cleverTapInstance.pushEvent(eventName, extras);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void getCleverTapProfileId(Promise promise) {
    try {
      // This looks up the default instance again instead of using the stored one. Any exception
      // rejects the promise with its message as the error code.
      promise.resolve(CleverTapAPI.getDefaultInstance(context).getCleverTapID());
    } catch (Exception e) {
      promise.reject(e.getMessage(), e);
    }
  }

  @NonNull
  @Override
  public String getName() {
    return "CleverTapManager";
  }
}
