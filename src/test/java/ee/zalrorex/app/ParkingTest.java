/*
 * Tests plate-recognition pushes: how the messaging service routes each incoming push, and the
 * start and end popups that call a local ParkingBackend. Before each test the backend starts on
 * the port of the app's configured api_url. It creates a user and a recognised plate whose session
 * token the pushes carry, the user's credentials are written where the JS half keeps them, and an
 * expired token is put in shared preferences. The open helper waits until a popup has replaced
 * that expired token. Network results arrive later, so assertions poll with waitFor.
 */
package ee.zalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import ee.zalrorex.app.notifications.EndParkingLPRNotificationActivity;
import ee.zalrorex.app.notifications.SnabbFirebaseMessagingService;
import ee.zalrorex.app.notifications.StartParkingLPRNotificationActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import parkingbackend.ParkingBackend;

public class ParkingTest extends AppTest {

  /**
   * Milliseconds in one day, as a long so that 31 * DAY below, which is 2,678,400,000, does not
   * overflow int.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
  private ParkingBackend backend;
  private String sessionToken;

  @Before
  public void startBackendAndStoreUser() throws Exception {
    // The backend listens on the port taken from the api_url string, so the app's requests reach
    // it unchanged.
    backend = new ParkingBackend(Uri.parse(app().getString(R.string.api_url)).getPort());
    backend.start();
    backend.addUser("7", "secret");
    // The returned token identifies the session that pushes carry. The session starts as
    // RECOGNISED, as the offline check below confirms.
    sessionToken = backend.recognisePlate("7", "123ABC");
    storeUser("secret");
    // commit writes synchronously, so the expired token is stored before any popup reads it.
    app().getSharedPreferences(app().getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE)
            .edit().putString("@Token", "expired").commit();
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** What the JS half keeps in AsyncStorage. */
  private void storeInJsStorage(String key, String value) {
    SQLiteDatabase db = app().openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null);
    // Creates the AsyncStorage table if the JS half never ran, and INSERT OR REPLACE overwrites an
    // existing key.
    db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", new Object[] {key, value});
    db.close();
  }

  private void storeUser(String password) {
    // The password is put into the JSON unescaped, so it must not contain quotes.
    storeInJsStorage("@User", "{\"id\":\"7\",\"password\":\"" + password + "\"}");
  }

  /** Hands the service a push as Play services would, and returns the activity it started, if any. */
  private Intent push(String... keysAndValues) {
    Bundle data = new Bundle();
    // Arguments alternate key and value; an odd count throws at keysAndValues[i + 1].
    for (int i = 0; i < keysAndValues.length; i += 2) {
      data.putString(keysAndValues[i], keysAndValues[i + 1]);
    }
    // Each push is handed to a newly created service instance.
    Robolectric.buildService(SnabbFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    // Returns null when the push started no activity. The intent it returns is taken off the
    // queue, so each push reads only its own start.
    return shadowOf(app()).getNextStartedActivity();
  }

  private Intent lprPush(String... more) {
    String[] keys = {"IsParkingLPRPush", "1", "NotificationTitle", "Plate recognised", "NotificationBody", "Start parking?",
        "Plate", "123ABC", "Location", "Kalamaja", "StartParkingWithCarText", "Start parking with", "Price30MinText", "30 min 1 EUR",
        "Price24hText", "24 h 9 EUR", "SessionToken", sessionToken, "SuccessText", "Parking started", "StartText", "YES",
        "CancelText", "NO", "GenericErrorText", "Something went wrong", "ConnectionErrorText", "No connection",
        "ParkingStartedNotificationTitle", "Parking", "ParkingStartedNotificationBody", "123ABC is parked", "Language", "RUS"};
    // Extra pairs are appended after the defaults, so a repeated key is written twice and the
    // later value wins. For example, lprPush("SessionToken", "no-such-session") replaces the real
    // token.
    String[] all = new String[keys.length + more.length];
    System.arraycopy(keys, 0, all, 0, keys.length);
    System.arraycopy(more, 0, all, keys.length, more.length);
    return push(all);
  }

  private static <T extends Activity> T open(Class<T> type, Intent intent) {
    T popup = Robolectric.buildActivity(type, intent).setup().get();
    // token is a private field read by reflection. Once it is no longer "expired", the popup has
    // finished replacing it.
    waitFor(() -> !"expired".equals(ReflectionHelpers.getField(popup, "token")));
    return popup;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static boolean shown(Activity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private Notification notification(int id) {
    // Ids 1 and 1000 are what the tests expect for the prompt and for the parking-started
    // notification.
    for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
      if (posted.getId() == id) {
        return posted.getNotification();
      }
    }
    return null;
  }

  @Test
  public void pushesAreRoutedToCleverTapNotificationsOrPopups() {
    // Makes the app's own process look cached, so the pushes below arrive while the app is in the
    // background.
    ActivityManager.RunningAppProcessInfo inBackground = new ActivityManager.RunningAppProcessInfo(
            app().getPackageName(), Process.myPid(), null);
    inBackground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(inBackground));
    // A CleverTap push (wzrk_pn) is not handled as a parking push even with IsParkingLPRPush set:
    // it starts no activity and posts no notification.
    assertNull(push("wzrk_pn", "true", "nm", "Hello", "IsParkingLPRPush", "1"));
    assertNull(notification(1));

    // Before overlay permission is granted, the push starts no activity. Instead it posts
    // notification 1 on the barkingNotifications channel, and that notification opens the start
    // popup.
    assertNull(lprPush());
    Notification prompt = notification(1);
    assertEquals("barkingNotifications", prompt.getChannelId());
    assertEquals("Plate recognised", prompt.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Start parking?", prompt.extras.getString(Notification.EXTRA_TEXT));
    Intent opens = shadowOf(prompt.contentIntent).getSavedIntent();
    assertEquals(StartParkingLPRNotificationActivity.class.getName(), opens.getComponent().getClassName());
    // A push with EndedParkingSessionID removes the prompt notification.
    assertNull(push("EndedParkingSessionID", "5"));
    assertNull(notification(1));

    // With overlay permission the push opens a popup directly, carrying the push values as extras.
    // Adding EndSessionID opens the end popup instead.
    ShadowSettings.setCanDrawOverlays(true);
    assertEquals("123ABC", lprPush().getStringExtra("Plate"));
    Intent end = lprPush("EndSessionID", "5", "EndParkingText", "END");
    assertEquals(EndParkingLPRNotificationActivity.class.getName(), end.getComponent().getClassName());
    assertEquals("END", end.getStringExtra("EndParkingText"));
  }

  @Test
  public void startPopupStartsTheSessionThenSuggestsDisplayOverApps() {
    ShadowSettings.setCanDrawOverlays(true);
    StartParkingLPRNotificationActivity popup = open(StartParkingLPRNotificationActivity.class, lprPush());
    // Permission is removed after the popup opens, so after the start the display-over-apps
    // suggestion is due.
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals("Start parking with 123ABC", text(popup, R.id.textViewLine2));
    assertEquals("Kalamaja", text(popup, R.id.textViewLine3));
    // The two price texts are joined with a single space.
    assertEquals("30 min 1 EUR 24 h 9 EUR", text(popup, R.id.txtPricing));

    popup.findViewById(R.id.btnStart).performClick();
    // Notification 1000 appears once the backend has started the session. The popup stays open
    // because the suggestion is showing.
    waitFor(() -> notification(1000) != null);
    assertEquals("STARTED", backend.status(sessionToken));
    assertTrue(shown(popup, R.id.successMessageContainer));
    assertTrue(shown(popup, R.id.displayOverAppsSettingsContainer));
    assertEquals("123ABC is parked", notification(1000).extras.getString(Notification.EXTRA_TEXT));
    assertFalse(popup.isFinishing());

    popup.findViewById(R.id.imgDisplayOverAppsSuggestion).performClick();
    Intent settings = shadowOf(popup).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    // The settings intent names this package through a package: URI.
    assertEquals("package:ee.zalrorex.app", settings.getDataString());
    popup.findViewById(R.id.btnCloseDisplayOverApps).performClick();
    assertTrue(popup.isFinishing());
  }

  @Test
  public void displayOverAppsIsSuggestedAtMostOnceIn30Days() {
    ShadowSettings.setCanDrawOverlays(true);
    StartParkingLPRNotificationActivity popup = open(StartParkingLPRNotificationActivity.class, lprPush());
    // The suggestion needs the overlay permission to be missing and no suggestion within 30 days.
    // A time 31 days ago allows it and 29 days ago does not, and the stored time is read from JS
    // storage on each call.
    assertFalse(popup.getShouldShowDisplayOverAppsSuggestion());
    ShadowSettings.setCanDrawOverlays(false);
    assertTrue(popup.getShouldShowDisplayOverAppsSuggestion());
    storeInJsStorage("lastDisplayOverAppsSuggestionTimeMillis", String.valueOf(System.currentTimeMillis() - 31 * DAY));
    assertTrue(popup.getShouldShowDisplayOverAppsSuggestion());
    storeInJsStorage("lastDisplayOverAppsSuggestionTimeMillis", String.valueOf(System.currentTimeMillis() - 29 * DAY));
    assertFalse(popup.getShouldShowDisplayOverAppsSuggestion());

    // With no suggestion due, a successful start closes the popup and the suggestion stays hidden.
    popup.findViewById(R.id.btnStart).performClick();
    waitFor(popup::isFinishing);
    assertTrue(notification(1000) != null);
    assertFalse(shown(popup, R.id.displayOverAppsSettingsContainer));
  }

  @Test
  public void startPopupShowsServerConnectionAndGenericErrors() {
    ShadowSettings.setCanDrawOverlays(true);
    // An unknown token makes the backend refuse. Its message is shown as returned, and both
    // buttons come back for a retry.
    Intent unknownSession = lprPush("SessionToken", "no-such-session");
    StartParkingLPRNotificationActivity refused = open(StartParkingLPRNotificationActivity.class, unknownSession);
    // Called directly, with null in place of the clicked view.
    refused.startSession(null);
    waitFor(() -> text(refused, R.id.txtErrorMessage).equals("Parking session not found"));
    assertTrue(shown(refused, R.id.startButtonContainer) && shown(refused, R.id.cancelButtonContainer));

    // With a wrong stored password the popup is built without open, because its token never
    // changes. The error falls back to GenericErrorText.
    storeUser("wrong");
    StartParkingLPRNotificationActivity unauthorised = Robolectric.buildActivity(StartParkingLPRNotificationActivity.class, lprPush()).setup().get();
    unauthorised.startSession(null);
    waitFor(() -> text(unauthorised, R.id.txtErrorMessage).equals("Something went wrong"));

    // With the backend stopped, the connection error text is shown and the session stays
    // RECOGNISED.
    backend.stop();
    StartParkingLPRNotificationActivity offline = Robolectric.buildActivity(StartParkingLPRNotificationActivity.class, lprPush()).setup().get();
    offline.startSession(null);
    waitFor(() -> text(offline, R.id.txtErrorMessage).equals("No connection"));
    assertEquals("RECOGNISED", backend.status(sessionToken));
  }

  @Test
  public void popupsOpenWhenNoUserIsStored() {
    SQLiteDatabase db = app().openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null);
    // Removes only the stored user; both popups must still build and show the push data.
    db.delete("catalystLocalStorage", "key = ?", new String[] {"@User"});
    db.close();
    ShadowSettings.setCanDrawOverlays(true);
    StartParkingLPRNotificationActivity start = Robolectric.buildActivity(StartParkingLPRNotificationActivity.class, lprPush()).setup().get();
    assertEquals("Kalamaja", text(start, R.id.textViewLine3));
    EndParkingLPRNotificationActivity end = Robolectric.buildActivity(EndParkingLPRNotificationActivity.class, lprPush("EndSessionID", "5")).setup().get();
    assertEquals("123ABC", text(end, R.id.textViewLine1));
  }

  @Test
  public void startPopupButtonsCloseOrOpenTheApp() {
    ShadowSettings.setCanDrawOverlays(true);
    StartParkingLPRNotificationActivity no = open(StartParkingLPRNotificationActivity.class, lprPush());
    no.findViewById(R.id.btnCancel).performClick();
    assertTrue(no.isFinishing());
    StartParkingLPRNotificationActivity back = open(StartParkingLPRNotificationActivity.class, lprPush());
    // Both the cancel button and back finish the popup.
    back.onBackPressed();
    assertTrue(back.isFinishing());

    StartParkingLPRNotificationActivity launch = open(StartParkingLPRNotificationActivity.class, lprPush());
    // launchApp opens MainActivity, and the overlay button opens the permission screen.
    launch.launchApp(null);
    assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    launch.findViewById(R.id.btnOpenDisplayOverApps).performClick();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(launch).getNextStartedActivity().getAction());
  }

  @Test
  public void endPopupEndsTheSessionRemovesTheParkingNotificationAndCloses() {
    ShadowSettings.setCanDrawOverlays(true);
    Intent endIntent = lprPush("EndSessionID", "5", "EndParkingWithCarText", "End parking?", "EndParkingText", "END");
    // Ending before the session has started shows the backend's message and keeps the buttons so
    // the user can cancel.
    EndParkingLPRNotificationActivity early = open(EndParkingLPRNotificationActivity.class, endIntent);
    early.findViewById(R.id.btnEnd).performClick();
    waitFor(() -> text(early, R.id.txtErrorMessage).equals("Parking has not started"));
    assertTrue(shown(early, R.id.startButtonContainer));
    early.findViewById(R.id.btnCancel).performClick();
    assertTrue(early.isFinishing());

    // The session is started first so that it can be ended; notification 1000 marks it as started.
    StartParkingLPRNotificationActivity start = open(StartParkingLPRNotificationActivity.class, lprPush());
    start.startSession(null);
    waitFor(() -> notification(1000) != null);

    EndParkingLPRNotificationActivity end = open(EndParkingLPRNotificationActivity.class, endIntent);
    assertEquals("123ABC", text(end, R.id.textViewLine1));
    assertEquals("End parking?", text(end, R.id.textViewLine2));
    // A successful end finishes the popup, marks the session ENDED and removes notification 1000.
    end.findViewById(R.id.btnEnd).performClick();
    waitFor(end::isFinishing);
    assertEquals("ENDED", backend.status(sessionToken));
    assertNull(notification(1000));
  }

  @Test
  public void endPopupBackAndLaunchApp() {
    ShadowSettings.setCanDrawOverlays(true);
    // One end intent serves both popups. Back finishes the first, and launchApp on the second
    // opens MainActivity.
    Intent endIntent = lprPush("EndSessionID", "5");
    EndParkingLPRNotificationActivity back = open(EndParkingLPRNotificationActivity.class, endIntent);
    back.onBackPressed();
    assertTrue(back.isFinishing());
    EndParkingLPRNotificationActivity launch = open(EndParkingLPRNotificationActivity.class, endIntent);
    launch.launchApp(null);
    assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
  }
}
