/*
 * Receives Firebase Cloud Messaging events for the app: new tokens are forwarded to CleverTap, and
 * each data message is copied into a Bundle that decides its route. CleverTap payloads are
 * rendered by CleverTap. Payloads carrying an IsParkingLPRPush key become an Intent for the start
 * or end parking activity. That intent is either started at once with the default notification
 * sound, or wrapped in a PendingIntent behind a high-priority notification with id 1, which a
 * later payload carrying EndedParkingSessionID cancels. Errors during message handling are caught
 * and logged, so a malformed payload is dropped rather than crashing the service.
 */
package ee.zalrorex.app.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles incoming push messages.
 * CleverTap pushes are passed to CleverTap; parking LPR pushes open the start or end parking
 * activity, either directly or through a notification.
 */
public class SnabbFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Called with each new registration token, which is handed to the default CleverTap instance
     * with the flag set to true.
     */
    @Override
    public void onNewToken(String token) {
        CleverTapAPI.getDefaultInstance(this).pushFcmRegistrationId(token, true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            String packageName = getApplication().getPackageName();
            Resources resources = getApplication().getResources();

            // Only data payloads are handled; a message whose data map is empty does nothing here.
            if(remoteMessage.getData().size() > 0) {
                Bundle extras = new Bundle();

                // Copying every entry into a Bundle gives the form CleverTap's helpers take and
                // lets the parking branch read fields by key.
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                // Each flag only tests whether the key is present and ignores its value, so
                // IsParkingLPRPush set to "false" still counts as a parking push.
                boolean isParkingLPRPush = extras.get("IsParkingLPRPush") != null;
                boolean isEndSessionPush = extras.get("EndSessionID") != null;
                boolean isEndedParkingPush = extras.get("EndedParkingSessionID") != null;

                // This runs before routing, so an ended-session payload clears the notification
                // posted with id 1 whichever branch follows, even one from CleverTap.
                if (isEndedParkingPush) {
                    notificationManager.cancel(1);
                }

                // CleverTap's own check comes first, so a CleverTap payload is never treated as a
                // parking push even if it also carries IsParkingLPRPush.
                if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                    CleverTapAPI.createNotification(getApplicationContext(), extras);

                    // When the app is visible, the payload is also handed to the CleverTap click
                    // listener as a map, as though the notification had been tapped.
                    if(isAppInForeground()) {
                        CleverTapAPI.getDefaultInstance(this).getCTPushNotificationListener()
                                .onNotificationClickedPayloadReceived(Utils.convertBundleObjectToHashMap(extras));
                    }
                } else if(isParkingLPRPush) {
                    // Every field is optional; a missing key yields null, which is passed on
                    // unchanged as an intent extra.
                    String notificationTitle = (String)extras.get("NotificationTitle");
                    String notificationBody = (String)extras.get("NotificationBody");
                    String plate = (String)extras.get("Plate");
                    String location = (String)extras.get("Location");
                    String startParkingWithCarText = (String)extras.get("StartParkingWithCarText");
                    String endParkingWithCarText = (String)extras.get("EndParkingWithCarText");
                    String price30MinText = (String)extras.get("Price30MinText");
                    String price24hText = (String)extras.get("Price24hText");
                    String sessionToken = (String)extras.get("SessionToken");
                    String launchUri = (String)extras.get("LaunchURI");
                    String parkingStartedNotificationTitle = (String)extras.get("ParkingStartedNotificationTitle");
                    String parkingStartedNotificationBody = (String)extras.get("ParkingStartedNotificationBody");
                    String successText = (String)extras.get("SuccessText");
                    String yesText = (String)extras.get("YesText");
                    String noText = (String)extras.get("NoText");
                    String agreeWithText = (String)extras.get("AgreeWithText");
                    String termsText = (String)extras.get("TermsText");
                    String termsUrl = (String)extras.get("TermsUrl");
                    String doYouWantToParkText = (String)extras.get("DoYouWantToParkText");
                    String genericErrorText = (String)extras.get("GenericErrorText");
                    String connectionErrorText = (String)extras.get("ConnectionErrorText");
                    String startText = (String)extras.get("StartText");
                    String endParkingText = (String)extras.get("EndParkingText");
                    String cancelText = (String)extras.get("CancelText");
                    String displayOverAppsSuggestionText = (String)extras.get("DisplayOverAppsSuggestionText");
                    String displayOverAppsSuggestionAllowText = (String)extras.get("DisplayOverAppsSuggestionAllowText");
                    String displayOverAppsSuggestionCloseText = (String)extras.get("DisplayOverAppsSuggestionCloseText");
                    String language = (String)extras.get("Language");

                    boolean overlayIsAllowed;

                    // On API 28 and below the overlay permission is taken as granted; from API 29
                    // on it is read from Settings.canDrawOverlays.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || Settings.canDrawOverlays(this)) {
                        overlayIsAllowed = true;
                    } else {
                        overlayIsAllowed = false;
                    }

                    // For example, a backgrounded app on API 31 without overlay permission gives
                    // false, so the notification path runs; being in the foreground or holding the
                    // permission starts the activity immediately.
                    boolean launchDirectly = isAppInForeground() || overlayIsAllowed;

                    Intent handleIntent;

                    // EndSessionID selects the end activity; every other parking push opens the
                    // start activity, which also receives the pricing, consent and
                    // overlay-suggestion texts.
                    if(isEndSessionPush) {
                        handleIntent = new Intent(this, EndParkingLPRNotificationActivity.class);

                        handleIntent.putExtra("EndParkingWithCarText", endParkingWithCarText);
                        handleIntent.putExtra("EndParkingText", endParkingText);
                    } else {
                        handleIntent = new Intent(this, StartParkingLPRNotificationActivity.class);

                        handleIntent.putExtra("StartParkingWithCarText", startParkingWithCarText);
                        handleIntent.putExtra("Price30MinText", price30MinText);
                        handleIntent.putExtra("Price24hText", price24hText);
                        handleIntent.putExtra("ParkingStartedNotificationTitle", parkingStartedNotificationTitle);
                        handleIntent.putExtra("ParkingStartedNotificationBody", parkingStartedNotificationBody);
                        handleIntent.putExtra("YesText", yesText);
                        handleIntent.putExtra("NoText", noText);
                        handleIntent.putExtra("AgreeWithText", agreeWithText);
                        handleIntent.putExtra("TermsText", termsText);
                        handleIntent.putExtra("TermsUrl", termsUrl);
                        handleIntent.putExtra("DoYouWantToParkText", doYouWantToParkText);
                        handleIntent.putExtra("StartText", startText);
                        handleIntent.putExtra("DisplayOverAppsSuggestionText", displayOverAppsSuggestionText);
                        handleIntent.putExtra("DisplayOverAppsSuggestionAllowText", displayOverAppsSuggestionAllowText);
                        handleIntent.putExtra("DisplayOverAppsSuggestionCloseText", displayOverAppsSuggestionCloseText);
                    }

                    // NEW_TASK lets the activity start from this service's context; CLEAR_TOP
                    // reuses an existing instance of the target activity, finishing any activities
                    // above it.
                    handleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Extras shared by both activities are added after the branch so each intent
                    // carries them.
                    handleIntent.putExtra("SuccessText", successText);
                    handleIntent.putExtra("Plate", plate);
                    handleIntent.putExtra("Location", location);
                    handleIntent.putExtra("SessionToken", sessionToken);
                    handleIntent.putExtra("GenericErrorText", genericErrorText);
                    handleIntent.putExtra("ConnectionErrorText", connectionErrorText);
                    handleIntent.putExtra("CancelText", cancelText);
                    handleIntent.putExtra("Language", language);

                    // Request code 0 with FLAG_UPDATE_CURRENT makes pushes for the same target
                    // activity share one PendingIntent whose extras are replaced, so tapping an
                    // older notification opens with the newest payload.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, handleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    if(!launchDirectly) {
                        // Icons are resolved by name from the package's mipmap resources at
                        // runtime, and auto-cancel removes the notification once it is tapped.
                        Notification notification =
                            new NotificationCompat.Builder(this, "barkingNotifications")
                                .setSmallIcon(resources.getIdentifier("ic_local_notification", "mipmap", packageName))
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), resources.getIdentifier("ic_launcher", "mipmap", packageName)))
                                .setContentTitle(notificationTitle)
                                .setContentText(notificationBody)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();

                        // The fixed id 1 makes each new parking notification replace the previous
                        // one, and is the id the ended-session cancel targets.
                        notificationManager.notify(1, notification);

                        // Turn the screen on briefly so the notification is seen
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        // Combining ACQUIRE_CAUSES_WAKEUP with a full wake lock switches the
                        // screen on rather than only keeping the CPU awake.
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");

                        // The 5000 ms timeout releases the lock on its own after five seconds, so
                        // no explicit release is needed.
                        wakeLock.acquire(5000L);

                    } else {
                        // Direct launch posts no notification, so the default notification sound
                        // is played here to signal the arrival instead.
                        playNotificationSound();

                        startActivity(handleIntent);
                    }
                }
            }
        } catch (Throwable t) {
            // Logged at debug level only; the message is then dropped and nothing is retried.
            Log.d("SnabbFirebaseMessagingService", "Error parsing FCM message", t);
        }
    }

    /**
     * Plays the device's default notification sound once; any failure, including a null Ringtone
     * for the URI, is printed and ignored so that the activity still launches.
     */
    private void playNotificationSound() {
        try {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultSoundUri);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a RunningAppProcessInfo for this process through getMyMemoryState and counts both
     * foreground and visible importance as in the foreground, so a visible but unfocused app also
     * takes the direct-launch path.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();

        ActivityManager.getMyMemoryState(myProcess);

        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
