/*
 * A confirmation popup for starting a parking session after a plate was recognised, shown even
 * over the lock screen. onCreate loads preferences and the stored user, fires a login request
 * whose answer overwrites the shared token field, and fills every text from intent extras.
 * startSession posts the intent's session token with that token as a bearer header. On success, a
 * worker thread either offers the overlay-permission panel or waits and closes, and in both cases
 * posts a notification. On failure, the buttons come back with an error text. The token field is
 * the state shared between the login callback and the session request's headers.
 */
package ee.zalrorex.app.notifications;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import ee.zalrorex.app.MainActivity;
import ee.zalrorex.app.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * All user-facing texts arrive as intent extras; only the suggestion image and the terms layout
 * depend on the language code.
 */
public class StartParkingLPRNotificationActivity extends Activity {

  private TextView textViewLine2;
  private LinearLayout recognitionInfoContainer;
  private LinearLayout startButtonContainer;
  private LinearLayout cancelButtonContainer;
  private LinearLayout progressBarContainer;
  private LinearLayout displayOverAppsSettingsContainer;
  private LinearLayout logoContainer;
  private LinearLayout titleContainer;
  private LinearLayout successMessageContainer;
  private LinearLayout termsContainer;
  private TextView txtSuccessText;
  private TextView txtErrorMessage;
  private TextView txtPricing;
  private TextView textViewLine3;
  private ProgressBar progressBar;

  private String token = "";
  private String packageName = "";
  /**
   * Comes from the intent and is sent unchanged as the only field of the start-session request
   * body.
   */
  private String sessionToken;
  private String genericErrorText;
  private String connectionErrorText;
  private String successText;
  private String parkingStartedNotificationTitle;
  private String parkingStartedNotificationBody;
  private RequestQueue queue;
  /**
   * Three-letter code: "EST" and "RUS" choose their own image in onCreate, and any other value
   * gets the English one.
   */
  private String language = "ENG";
  private SharedPreferences sharedPreferences;
  private User user;
  CleverTapAPI clevertapDefaultInstance;
  private Resources resources;

  /**
   * Must run after onCreate has assigned sharedPreferences; returns null when no token is stored.
   */
  private String getToken() {
    return sharedPreferences.getString("@Token", null);
  }

  private User getStoredUser() {
    String storedUserJson = getSQLiteDataValue("@User");
    // With no user stored (after a logout) this is JSON null, and so is the user.
    return new Gson().fromJson(new JsonParser().parse(storedUserJson), User.class);
  }

  /**
   * Opens the database on every call and closes it in finally, so no handle is kept between reads;
   * the try-with-resources closes the cursor first. A key with no row leaves result at its initial
   * value.
   */
  private String getSQLiteDataValue(String key) {
    String result = "";
    SQLiteDatabase db = openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null);
    try (Cursor cursor = db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key=?", new String[]{key})) {
      if (cursor.moveToFirst()) {
        result = cursor.getString(0);
      }
    } finally {
      db.close();
    }
    return result;
  }

  /**
   * Counterpart of getSQLiteDataValue, used here only to record when the overlay suggestion was
   * shown; it also opens and closes the database per call.
   */
  private void setSQLiteDataValue(String key, String newValue) {
    SQLiteDatabase db = openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null);
    db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage(key, value) VALUES(?,?)", new Object[]{key, newValue});
    db.close();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getApplicationContext();
    // Encrypted preferences are tried first; if building the key or the file throws, plain
    // preferences with the same file name are used instead, so the token is read from whichever
    // store opened.
    try {
      MasterKey masterKey = new MasterKey.Builder(context)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build();
      sharedPreferences = EncryptedSharedPreferences
              .create(
                      context,
                      getString(R.string.shared_preferences_file_name),
                      masterKey,
                      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
              );
    } catch (Exception e) {
      e.printStackTrace();
      sharedPreferences = context.getSharedPreferences(getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE);
    }

    // The stored token is read before the login is sent, so a session request made before the
    // login answers still carries a token.
    token = getToken();
    user = getStoredUser();
    queue = Volley.newRequestQueue(this);

    // Without a stored user there is nothing to log in with, and the stored token is kept.
    if (user != null) {
      // The login name is the user id with an "APP:" prefix, e.g. id 42 gives "APP:42".
      String username = "APP:" + user.id;
      String password = user.password;
      refreshToken(username, password);
    }

    // packageName is later used to build the "package:" URI for the overlay settings screen.
    packageName = getApplication().getPackageName();
    resources = getApplication().getResources();
    // The layout must be set before any findViewById call below, or those calls return null.
    setContentView(R.layout.activity_start_parking_lprnotification);

    String plate;
    String price30MinText, price24hText, location, startParkingWithCarText, agreeWithText, termsText, termsUrl, startText, cancelText, displayOverAppsSuggestionText, displayOverAppsSuggestionAllowText, displayOverAppsSuggestionCloseText;

    // Every text is supplied by the sender of the intent, already in the chosen language.
    Intent intent = getIntent();
    plate = intent.getStringExtra("Plate");
    location = intent.getStringExtra("Location");
    price30MinText = intent.getStringExtra("Price30MinText");
    price24hText = intent.getStringExtra("Price24hText");
    startParkingWithCarText = intent.getStringExtra("StartParkingWithCarText");
    agreeWithText = intent.getStringExtra("AgreeWithText");
    termsText = intent.getStringExtra("TermsText");
    termsUrl = intent.getStringExtra("TermsUrl");
    startText = intent.getStringExtra("StartText");
    cancelText = intent.getStringExtra("CancelText");
    displayOverAppsSuggestionText = intent.getStringExtra("DisplayOverAppsSuggestionText");
    displayOverAppsSuggestionAllowText = intent.getStringExtra("DisplayOverAppsSuggestionAllowText");
    displayOverAppsSuggestionCloseText = intent.getStringExtra("DisplayOverAppsSuggestionCloseText");
    language = intent.getStringExtra("Language");
    // The default matters because the switch on language further down would throw on a null
    // String.
    if (language == null || language.isEmpty()) {
      language = "ENG";
    }
    genericErrorText = intent.getStringExtra("GenericErrorText");
    connectionErrorText = intent.getStringExtra("ConnectionErrorText");
    parkingStartedNotificationTitle = intent.getStringExtra("ParkingStartedNotificationTitle");
    parkingStartedNotificationBody = intent.getStringExtra("ParkingStartedNotificationBody");
    sessionToken = intent.getStringExtra("SessionToken");
    successText = intent.getStringExtra("SuccessText");

    textViewLine2 = findViewById(R.id.textViewLine2);
    // The prompt and plate are joined with one space, e.g. "Start parking with" and "ABC123" give
    // "Start parking with ABC123".
    textViewLine2.setText(startParkingWithCarText + " " + plate);
    textViewLine3 = findViewById(R.id.textViewLine3);
    textViewLine3.setText(location);

    txtErrorMessage = findViewById(R.id.txtErrorMessage);
    txtErrorMessage.setText("");
    progressBar = findViewById(R.id.progressBar);

    Button btnStart = findViewById(R.id.btnStart);
    btnStart.setText(startText);

    Button btnCancel = findViewById(R.id.btnCancel);
    btnCancel.setText(cancelText);

    TextView txtAgreeWith = findViewById(R.id.txtAgreeWith);
    txtAgreeWith.setText(agreeWithText + " ");
    TextView txtTerms = findViewById(R.id.txtTerms);
    // Builds an anchor from the URL and label; without the movement method set on the next line
    // the link would be drawn but not open when tapped.
    txtTerms.setText(Html.fromHtml("<a href=" + termsUrl + ">" + termsText + "</a>"));
    txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
    txtSuccessText = findViewById(R.id.txtSuccessText);
    txtSuccessText.setText(successText);

    txtPricing = findViewById(R.id.txtPricing);
    // Both prices are shown on one line, separated by one space.
    txtPricing.setText(price30MinText + " " + price24hText);

    recognitionInfoContainer = findViewById(R.id.recognitionInfoContainer);
    titleContainer = findViewById(R.id.titleContainer);
    successMessageContainer = findViewById(R.id.successMessageContainer);
    progressBarContainer = findViewById(R.id.progressBarContainer);
    startButtonContainer = findViewById(R.id.startButtonContainer);
    cancelButtonContainer = findViewById(R.id.cancelButtonContainer);
    termsContainer = findViewById(R.id.termsContainer);

    displayOverAppsSettingsContainer = findViewById(R.id.displayOverAppsSettingsContainer);
    logoContainer = findViewById(R.id.logoContainer);
    Button btnOpenDisplayOverApps = findViewById(R.id.btnOpenDisplayOverApps);
    btnOpenDisplayOverApps.setText(displayOverAppsSuggestionAllowText);
    Button btnCloseDisplayOverApps = findViewById(R.id.btnCloseDisplayOverApps);
    btnCloseDisplayOverApps.setText(displayOverAppsSuggestionCloseText);

    TextView txtDisplayOverAppsSuggestion = findViewById(R.id.txtDisplayOverAppsSuggestion);
    txtDisplayOverAppsSuggestion.setText(displayOverAppsSuggestionText);

    ImageView imgDisplayOverAppsSuggestion = findViewById(R.id.imgDisplayOverAppsSuggestion);
    // Only the Russian variant also stacks the terms container vertically.
    switch (language) {
      case "EST":
        imgDisplayOverAppsSuggestion.setImageResource(R.drawable.ic_display_over_apps_est);
        break;
      case "RUS":
        imgDisplayOverAppsSuggestion.setImageResource(R.drawable.ic_display_over_apps_rus);
        termsContainer.setOrientation(LinearLayout.VERTICAL);
        break;
      default:
        imgDisplayOverAppsSuggestion.setImageResource(R.drawable.ic_display_over_apps_eng);
        break;
    }

    // The spinner is indeterminate and tinted by multiplying it with a fixed ARGB colour.
    progressBar.setIndeterminate(true);
    progressBar
            .getIndeterminateDrawable()
            .setColorFilter(0xFFF8C01A, PorterDuff.Mode.MULTIPLY);

    // These flags let the popup appear over the lock screen, switch the screen on and keep it on
    // while the popup is open.
    this.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    // Logs the popup launch together with the location extra.
    clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(getApplicationContext());
    HashMap<String, Object> eventData = new HashMap<String, Object>();
    eventData.put("Location", location);
    clevertapDefaultInstance.pushEvent("Start Parking LPR popup launched", eventData);
  }

  /**
   * Posts username and password to the login endpoint. A successful answer overwrites token; a
   * failed one is ignored, so the token read in onCreate stays in use.
   */
  public void refreshToken(String username, String password) {
    Map<String, String> jsonParams = new HashMap<String, String>();
    jsonParams.put("username", username);
    jsonParams.put("password", password);
    String url = getString(R.string.api_url) + "/login";

    JsonObjectRequest tokenRequest =
            new JsonObjectRequest(
                    url,
                    new JSONObject(jsonParams),
                    (JSONObject response) -> {
                      // For example {"token":"abc"} splits on quotes into "{", "token", ":",
                      // "abc", "}", giving "abc" at index 3. A shorter answer throws, is
                      // swallowed, and leaves token unchanged.
                      try {
                        // the token is the second quoted value of the response
                        token = response.toString().split("\"")[3];
                      } catch (Exception ignore) {
                      }
                    },
                    (VolleyError error) -> {
                    });
    // 500000 ms is about 8.3 minutes per attempt. The default multiplier (1.0) keeps the timeout the
    // same across retries.
    tokenRequest.setRetryPolicy(
            new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // The request runs asynchronously, so onCreate continues without waiting for the login.
    queue.add(tokenRequest);
  }

  /**
   * Hides both buttons and shows the spinner while the request is pending, which keeps a second
   * tap from sending a second request.
   */
  public void startSession(View view) {
    clevertapDefaultInstance.pushEvent("Parking LPR popup YES tapped");
    startButtonContainer.setVisibility(View.GONE);
    cancelButtonContainer.setVisibility(View.GONE);
    progressBarContainer.setVisibility(View.VISIBLE);

    Map<String, String> jsonParams = new HashMap<String, String>();
    jsonParams.put("SessionToken", sessionToken);
    String url = getString(R.string.api_url) + "/api/lpr-start-session";

    JsonObjectRequest sessionStartRequest =
            new JsonObjectRequest(
                    url,
                    new JSONObject(jsonParams),
                    (JSONObject response) -> {
                      // On success everything except the success message is hidden.
                      progressBarContainer.setVisibility(View.GONE);
                      recognitionInfoContainer.setVisibility(View.GONE);
                      startButtonContainer.setVisibility(View.GONE);
                      cancelButtonContainer.setVisibility(View.GONE);
                      successMessageContainer.setVisibility(View.VISIBLE);
                      titleContainer.setVisibility(View.GONE);
                      txtPricing.setVisibility(View.GONE);
                      termsContainer.setVisibility(View.GONE);
                      txtErrorMessage.setVisibility(View.GONE);

                      // The sleeps run on a separate thread so the main thread keeps drawing the
                      // success message; the permission check reads SQLite here too, and the UI
                      // change is sent back with runOnUiThread.
                      Thread thread = new Thread(() -> {
                        try {
                          boolean shouldShowDisplayOverAppsSuggestion = getShouldShowDisplayOverAppsSuggestion();
                          if (shouldShowDisplayOverAppsSuggestion) {
                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                showDisplayOverAppsSuggestion();
                              }
                            });
                          }
                          // Timing: without the suggestion the thread waits 3 + 1 = 4 seconds,
                          // then notifies and closes. With it, the thread waits 1 second and
                          // leaves the popup open for the user to choose.
                          if (!shouldShowDisplayOverAppsSuggestion) {
                            TimeUnit.SECONDS.sleep(3);
                          }
                          TimeUnit.SECONDS.sleep(1);
                          // The notification is posted whether or not the suggestion is shown.
                          createParkingStartedNotification(parkingStartedNotificationTitle, parkingStartedNotificationBody);
                          if (!shouldShowDisplayOverAppsSuggestion) {
                            close();
                          }
                        } catch (Exception e) {

                        }
                      });
                      thread.start();
                    },
                    (VolleyError error) -> {
                      // The request failed, so the spinner goes away and the buttons come back,
                      // letting the user try again.
                      progressBarContainer.setVisibility(View.GONE);
                      recognitionInfoContainer.setVisibility(View.VISIBLE);
                      startButtonContainer.setVisibility(View.VISIBLE);
                      cancelButtonContainer.setVisibility(View.VISIBLE);
                      // The generic text is the default. Timeout and connection errors replace it,
                      // and AuthFailureError and ParseError keep it.
                      txtErrorMessage.setText(genericErrorText);

                      if (error instanceof TimeoutError) {
                        txtErrorMessage.setText(connectionErrorText);
                      } else if (error instanceof NoConnectionError) {
                        txtErrorMessage.setText(connectionErrorText);
                      } else if (error instanceof AuthFailureError) {
                      } else if (error instanceof ServerError) {
                        // A null networkResponse or an unreadable body throws here, and the catch
                        // keeps the generic text.
                        try {
                          // The server's "Error" field is shown as is. If the field is absent,
                          // or the body is unreadable, the generic text is kept.
                          String responseBody = new String(error.networkResponse.data, "utf-8");
                          JSONObject response =
                                  new JSONObject(responseBody);
                          String errorMessage = response.optString("Error", genericErrorText);
                          txtErrorMessage.setText(errorMessage);
                        } catch (Exception e) {
                        }
                      } else if (error instanceof NetworkError) {
                        // In Volley NoConnectionError is a NetworkError subclass and is matched
                        // earlier; both branches show the connection text.
                        txtErrorMessage.setText(connectionErrorText);
                      } else if (error instanceof ParseError) {
                      }
                      // The error line is made visible only after its text has been chosen.
                      txtErrorMessage.setVisibility(View.VISIBLE);
                    }) {
              @Override
              public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
              }
            };
    // Same retry policy as the login request.
    sessionStartRequest.setRetryPolicy(
            new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(sessionStartRequest);
  }

  /**
   * Returns true only when the system is newer than Android P, overlay permission is missing, and
   * the last suggestion is at least 30 days old or its time can't be read.
   */
  public boolean getShouldShowDisplayOverAppsSuggestion() {
    boolean allowed = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || Settings.canDrawOverlays(getApplicationContext());
    if (allowed) {
      return false;
    }
    try {
      // A missing or non-numeric stored value makes parseLong throw, and the catch falls through
      // to true.
      long lastDisplayOverAppsSuggestionTimeMillis = Long.parseLong(getSQLiteDataValue("lastDisplayOverAppsSuggestionTimeMillis"));
      long currentTime = System.currentTimeMillis();
      long elapsedSeconds = (currentTime - lastDisplayOverAppsSuggestionTimeMillis) / 1000;
      // 30 * 24 * 60 * 60 = 2,592,000 seconds; a suggestion shown 10 days ago (864,000 s)
      // therefore returns false.
      final long SECONDS_IN_30_DAYS = 30 * 24 * 60 * 60;
      if (elapsedSeconds < SECONDS_IN_30_DAYS) {
        return false;
      }
    } catch (Exception e) {
    }
    return true;
  }

  /**
   * Stores the current time first, so the 30-day window counts from this display. It touches
   * views, so it must run on the UI thread.
   */
  public void showDisplayOverAppsSuggestion(){
    setSQLiteDataValue("lastDisplayOverAppsSuggestionTimeMillis", String.valueOf(System.currentTimeMillis()));
    clevertapDefaultInstance.pushEvent("Parking LPR popup suggesting display over apps");
    logoContainer.setVisibility(View.GONE);
    displayOverAppsSettingsContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Differs from the button variant only in the "Source" value logged before the settings screen
   * opens.
   */
  public void openDisplayOverAppsSettingsFromImage(View view) {
    HashMap<String, Object> eventData = new HashMap<String, Object>();
    eventData.put("Source", "Image");
    clevertapDefaultInstance.pushEvent("Parking LPR popup. Open display over apps settings tapped", eventData);
    openDisplayOverAppsSettings(view);
  }

  public void openDisplayOverAppsSettingsFromButton(View view) {
    HashMap<String, Object> eventData = new HashMap<String, Object>();
    eventData.put("Source", "Button");
    clevertapDefaultInstance.pushEvent("Parking LPR popup. Open display over apps settings tapped", eventData);
    openDisplayOverAppsSettings(view);
  }

  /**
   * Opens the system overlay-permission screen for this app; the popup is not closed.
   */
  public void openDisplayOverAppsSettings(View view) {
    Uri packageUri = Uri.fromParts("package", packageName, null);
    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the request queue's threads, which each popup starts anew.
    queue.stop();
  }

  /**
   * Back is treated like closing the popup, with its own analytics event.
   */
  @Override
  public void onBackPressed() {
    clevertapDefaultInstance.pushEvent("Parking LPR popup closed with back button");
    close();
  }

  /**
   * From Lollipop on, the whole task is finished and removed from recents; on older versions the
   * activity finishes and the task is sent to the back.
   */
  public void close() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
      moveTaskToBack(true);
    }
  }

  /**
   * Logs the dismissal and closes the whole popup, not only the suggestion panel.
   */
  public void closeDisplayOverAppsSuggestion(View view) {
    clevertapDefaultInstance.pushEvent("Parking LPR popup. Close display over apps suggestion tapped");
    close();
  }

  /**
   * Declining logs its own event; nothing is sent to the server.
   */
  public void closeApp(View view) {
    clevertapDefaultInstance.pushEvent("Parking LPR popup NO tapped");
    close();
  }

  /**
   * finishAffinity closes this task's activities, then MainActivity starts in a new task with
   * CLEAR_TOP.
   */
  public void launchApp(View view) {
    clevertapDefaultInstance.pushEvent("Parking LPR popup Launch App tapped");
    finishAffinity();
    Intent intent = new Intent(this,MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void createParkingStartedNotification(String title, String body){
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates its
    // extras; newer Android versions require the mutability flag.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "barkingNotifications")
            .setSmallIcon(R.mipmap.ic_local_notification)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    // The fixed id 1000 means a later parking notification replaces the earlier one instead of
    // stacking.
    notificationManager.notify(1000, builder.build());
  }
}
