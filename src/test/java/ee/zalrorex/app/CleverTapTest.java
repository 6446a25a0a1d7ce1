/*
 * Verifies the CleverTapManager bridge module and the push hooks against the CleverTap SDK under
 * Robolectric. It covers user identification, event logging, the profile id, tapped pushes
 * forwarded to JS, and FCM tokens handed over by the messaging service. Results are polled with
 * waitFor rather than checked at once, and queued events are read back from the SDK's own SQLite
 * store. Fields are built per test instance, so each test uses that test's application, and
 * AppTest's teardown clears the SDK's static instances between tests.
 */
package ee.zalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import ee.zalrorex.app.notifications.SnabbFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CleverTapTest extends AppTest {

  private final MainApplication app = app();
  /**
   * Used to read back profile properties and event counts and to reach the push listener.
   */
  private final CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(app);
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  private static CleverTapManager module(ReactApplicationContext context) {
    return (CleverTapManager) context.getNativeModule("CleverTapManager");
  }

  /** The events that CleverTap has queued for its servers, as it stores them. */
  private List<JSONObject> queuedEvents() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    // Opens the SDK's database by file name. Each row of the events table holds one event as a
    // JSON string in its data column.
    SQLiteDatabase db = app.openOrCreateDatabase("clevertap", Context.MODE_PRIVATE, null);
    try (Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
      while (cursor.moveToNext()) {
        events.add(new JSONObject(cursor.getString(0)));
      }
    }
    return events;
  }

  @Test
  public void identifyUserLogsPositiveIdentitiesInAndCreatesTheChannel() throws Exception {
    CleverTapManager cleverTapManager = module(start());
    // Ids 0 and -3 must not identify anyone.
    cleverTapManager.identifyUser(0, "Nobody", "no@example.com", "3720", "EE", "EST", "PIN", false, "Elisa", 0.0, false, false);
    cleverTapManager.identifyUser(-3, "Nobody", "no@example.com", "3720", "EE", "EST", "PIN", false, "Elisa", 0.0, false, false);
    // The probe event is sent after the two identify calls and waited for, so the null checks
    // below run only after those calls were processed.
    cleverTapManager.sendEvent("Probe", "{}");
    waitFor(() -> cleverTap.getCount("Probe") == 1);
    assertNull(cleverTap.getProperty("Name"));
    // No channel is created either, so channel creation comes only with a successful identify.
    assertNull(notifications.getNotificationChannel("barkingNotifications"));

    // A positive id logs the user in. The phone gains a plus prefix, so 3725551234 becomes
    // +3725551234, and Group is expected as A for these arguments.
    cleverTapManager.identifyUser(43, "Mari", "mari@example.com", "3725551234", "EE", "EST", "SMART_ID", false, "Telia", 12.5, true, false);
    waitFor(() -> "Mari".equals(cleverTap.getProperty("Name"))
            && notifications.getNotificationChannel("barkingNotifications") != null);
    assertEquals("+3725551234", cleverTap.getProperty("Phone"));
    assertEquals("A", cleverTap.getProperty("Group"));
    assertEquals("mari@example.com", cleverTap.getProperty("Email"));
    // The notification channel is created at maximum importance.
    assertEquals(NotificationManager.IMPORTANCE_MAX, notifications.getNotificationChannel("barkingNotifications").getImportance());
  }

  @Test
  public void sendEventPushesTheJsonKeysAsPropertiesAndDropsText() throws Exception {
    CleverTapManager cleverTapManager = module(start());
    cleverTapManager.sendEvent("Parking started", "{\"Zone\":\"P24\",\"Minutes\":30}");
    // Text that is not JSON drops the event; the loop below asserts that no Broken event was
    // queued.
    cleverTapManager.sendEvent("Broken", "not json");
    waitFor(() -> cleverTap.getCount("Parking started") == 1);

    JSONObject data = null;
    for (JSONObject event : queuedEvents()) {
      if ("Parking started".equals(event.optString("evtName"))) {
        data = event.getJSONObject("evtData");
      }
      // This is checked on every queued event, so no stored event may carry the Broken name.
      assertTrue(!"Broken".equals(event.optString("evtName")));
    }
    // If Parking started was never queued, data stays null and getString throws.
    assertEquals("P24", data.getString("Zone"));
    // Minutes keeps its numeric type: the 30 from the JSON reads back as an int.
    assertEquals(30, data.getInt("Minutes"));
  }

  @Test
  public void getCleverTapProfileIdResolvesTheSdkId() {
    RecordingPromise promise = new RecordingPromise();
    module(start()).getCleverTapProfileId(promise);
    // The list must hold exactly one value, so the module must resolve once, with the SDK's own
    // id.
    assertEquals(List.of(cleverTap.getCleverTapID()), promise.values);
  }

  @Test
  public void tappedPushReachesJsWhenTheReactContextIsUp() {
    ReactApplicationContext context = start();
    HashMap<String, Object> payload = new HashMap<>();
    payload.put("wzrk_dl", "barking://parking/7");
    payload.put("PlaceId", 7);
    cleverTap.getCTPushNotificationListener().onNotificationClickedPayloadReceived(payload);
    waitFor(() -> !context.getEmittedEvents("CleverTapPushNotificationClicked").isEmpty());

    ReadableMap sent = (ReadableMap) context.getEmittedEvents("CleverTapPushNotificationClicked").get(0);
    assertEquals("barking://parking/7", sent.getString("wzrk_dl"));
    // PlaceId was put in as the integer 7 but arrives in JS as the string "7", so payload values
    // are sent as strings.
    assertEquals("7", sent.getString("PlaceId"));
  }

  @Test
  public void tappedPushStartsTheReactContextAndWaitsForIt() {
    // There is no start() here, so no React context exists yet. The click itself must bring the
    // context up and emit once it is ready.
    ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
    HashMap<String, Object> payload = new HashMap<>();
    payload.put("PlaceId", "12");
    cleverTap.getCTPushNotificationListener().onNotificationClickedPayloadReceived(payload);
    waitFor(() -> manager.getCurrentReactContext() != null);

    List<Object> sent = manager.getCurrentReactContext().getEmittedEvents("CleverTapPushNotificationClicked");
    // Exactly one event is expected, so the click is not delivered twice while the context is
    // coming up.
    assertEquals(1, sent.size());
    assertEquals("12", ((ReadableMap) sent.get(0)).getString("PlaceId"));
  }

  @Test
  public void newFcmTokenIsHandedToCleverTap() {
    // The service is built through Robolectric so that its onCreate runs before onNewToken is
    // called.
    Robolectric.buildService(SnabbFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
    waitFor(() -> "fcm-token-1".equals(cleverTap.getDevicePushToken(PushConstants.PushType.FCM)));
  }
}
