/*
 * Shows a full-screen popup, even over the lock screen, that offers to end a parking session found
 * by plate recognition. onCreate reads the bearer token from encrypted preferences, reads the
 * stored user from the JavaScript storage database and, if there is one, logs in again for a fresh
 * token. It then fills the layout from intent extras. endSession posts the session token with the
 * bearer header and switches the containers between prompt, spinner, success message and error
 * line. Both requests use one Volley queue, which onDestroy stops.
 */
package ee.zalrorex.app.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class EndParkingLPRNotificationActivity extends Activity {

    private LinearLayout titleContainer;
    private LinearLayout successMessageContainer;
    private LinearLayout startButtonContainer;
    private LinearLayout cancelButtonContainer;
    private LinearLayout termsContainer;
    private LinearLayout recognitionInfoContainer;
    private LinearLayout progressBarContainer;
    private ProgressBar progressBar;
    private TextView textViewLine1;
    private TextView textViewLine2;
    private TextView textViewLine3;
    private TextView txtErrorMessage;
    private TextView txtSuccessText;
    /**
     * The popup's texts, generic and connection error messages, and success message all come from
     * intent extras, not from string resources.
     */
    private String genericErrorText;
    private String connectionErrorText;
    /**
     * Identifies the parking session and is sent as the only body field of the end-session
     * request.
     */
    private String sessionToken;
    private String successText;
    private Resources resources;
    private String packageName = "";
    private RequestQueue queue;
    /**
     * Starts as the stored token and is replaced when the login in refreshToken answers;
     * getHeaders reads whatever value it holds when the request is sent.
     */
    private String token = "";
    private SharedPreferences sharedPreferences;
    private User user;

    /**
     * Returns null when nothing is stored under this key.
     */
    private String getToken() {
        return this.sharedPreferences.getString("@Token", null);
    }

    private User getStoredUser(){
        String storedUserJson = getSQLiteDataValue("@User");
        // With no user stored (after a logout) this is JSON null, and so is the user.
        return new Gson().fromJson(new JsonParser().parse(storedUserJson), User.class);
    }

    /**
     * Looks the key up in the key-value table of the RKStorage database and returns an empty
     * string when no row matches. The database is opened on each call and closed in finally, and
     * the cursor is closed by try-with-resources.
     */
    private String getSQLiteDataValue(String key) {
        String valueFromSQLite = "";
        SQLiteDatabase sqLiteDatabase =  this.openOrCreateDatabase("RKStorage", MODE_PRIVATE, null);
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT value FROM catalystLocalStorage WHERE key=?", new String[] { key })) {
            if (cursor.moveToFirst()) {
                valueFromSQLite = cursor.getString(0);
            }
        } finally {
            sqLiteDatabase.close();
        }
        return valueFromSQLite;
    }

    /**
     * Set in onCreate; every button and back handler uses it to log an event.
     */
    CleverTapAPI clevertapDefaultInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();
        try {
            // Encrypted preferences need a master key in the Android keystore. If building the key
            // or opening the file fails, the same file name is opened as plain private
            // preferences, so getToken still has a store to read.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            this.sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    getString(R.string.shared_preferences_file_name),
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
              );
        } catch (Exception e) {
            e.printStackTrace();
            this.sharedPreferences = context.getSharedPreferences(getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE);
        }

        // Must come after the preferences are set, since getToken reads from them.
        this.token = this.getToken();
        this.user = this.getStoredUser();

        // The queue must exist before refreshToken, which adds its request to it.
        this.queue = Volley.newRequestQueue(this); // 'this' is the Context
        // Without a stored user there is nothing to log in with, and the stored token is kept.
        if (this.user != null) {
            // The login name is the user id behind a fixed prefix; for example, id 42 gives
            // "APP:42".
            String username = "APP:" + this.user.id;
            String password = this.user.password;
            refreshToken(username, password);
        }

        this.packageName = this.getApplication().getPackageName();
        this.resources = this.getApplication().getResources();

        // The layout and every view are looked up by resource name in the application's package
        // through getIdentifier.
        int resourceId = this.resources.getIdentifier("activity_end_parking_lprnotification", "layout", this.packageName);
        setContentView(resourceId);

        Intent intent = getIntent();
        // A missing extra is null; TextView.setText treats null as empty text.
        String plate = intent.getStringExtra("Plate");
        String location = intent.getStringExtra("Location");
        String endParkingWithCarText = intent.getStringExtra("EndParkingWithCarText");
        String endParkingText = intent.getStringExtra("EndParkingText");
        String cancelText = intent.getStringExtra("CancelText");
        genericErrorText = intent.getStringExtra("GenericErrorText");
        connectionErrorText = intent.getStringExtra("ConnectionErrorText");
        sessionToken = intent.getStringExtra("SessionToken");
        successText = intent.getStringExtra("SuccessText");

        this.textViewLine1 = findViewById(this.resources.getIdentifier("textViewLine1", "id", this.packageName));
        textViewLine1.setText(plate);
        this.textViewLine2 = findViewById(this.resources.getIdentifier("textViewLine2", "id", this.packageName));
        textViewLine2.setText(endParkingWithCarText);
        this.textViewLine3 = findViewById(this.resources.getIdentifier("textViewLine3", "id", this.packageName));
        textViewLine3.setText(location);

        this.txtErrorMessage = findViewById(this.resources.getIdentifier("txtErrorMessage", "id", this.packageName));
        txtErrorMessage.setText("");

        this.progressBar = findViewById(this.resources.getIdentifier("progressBar", "id", this.packageName));

        Button btnEnd = findViewById(this.resources.getIdentifier("btnEnd", "id", this.packageName));
        btnEnd.setText(endParkingText);

        Button btnCancel = findViewById(this.resources.getIdentifier("btnCancel", "id", this.packageName));
        btnCancel.setText(cancelText);

        this.txtSuccessText = findViewById(this.resources.getIdentifier("txtSuccessText", "id", this.packageName));
        txtSuccessText.setText(successText);

        this.recognitionInfoContainer = findViewById(this.resources.getIdentifier("recognitionInfoContainer", "id", this.packageName));
        this.titleContainer = findViewById(this.resources.getIdentifier("titleContainer", "id", this.packageName));
        this.successMessageContainer = findViewById(this.resources.getIdentifier("successMessageContainer", "id", this.packageName));
        this.progressBarContainer = findViewById(this.resources.getIdentifier("progressBarContainer", "id", this.packageName));
        this.startButtonContainer = findViewById(this.resources.getIdentifier("startButtonContainer", "id", this.packageName));
        this.cancelButtonContainer = findViewById(this.resources.getIdentifier("cancelButtonContainer", "id", this.packageName));
        this.termsContainer = findViewById(this.resources.getIdentifier("termsContainer", "id", this.packageName));

        // The spinner spins without progress values and is tinted by a multiply color filter.
        this.progressBar.setIndeterminate(true);
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFF8C01A"), PorterDuff.Mode.MULTIPLY);

        // These flags turn the screen on, show the popup above the lock screen and keep the screen
        // on while it shows.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Logs the popup launch to CleverTap, with the location as an event property.
        clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(getApplicationContext());
        Map<String, Object> eventTrackingProps = new HashMap<>();
        eventTrackingProps.put("Location", location);
        clevertapDefaultInstance.pushEvent("End Parking LPR popup launched", eventTrackingProps);
    }

    /**
     * A JsonObjectRequest with a body is sent as POST. This one posts the username and password as
     * JSON to the login endpoint and updates token from the answer.
     */
    public void refreshToken(String username, String password) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("username", username);
        params.put("password", password);

        String url = getString(R.string.api_url) + "/login";
        JsonObjectRequest request = new JsonObjectRequest(
                url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Takes the fourth piece after splitting the raw JSON on quotes. For
                            // {"token":"abc"} the pieces are {, token, :, abc and }, so index 3 is
                            // abc. If there are fewer pieces, the exception is caught and token
                            // keeps its old value.
                            token = response.toString().split("\"")[3];
                            System.out.println("TOKEN: ");
                        }
                        catch (Exception e) {
                            System.out.println("Could not refresh token");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("refreshToken error:");
                        System.out.println(error.toString());
                    }
                }
        );
        // Gives a 500000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        500000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        queue.add(request);
    }

    /**
     * Hides both buttons and shows the spinner before sending, so the action cannot be started
     * again while the request runs.
     */
    public void endSession(View view) {
        clevertapDefaultInstance.pushEvent("Parking LPR popup end parking YES tapped");

        startButtonContainer.setVisibility(View.GONE);
        cancelButtonContainer.setVisibility(View.GONE);
        progressBarContainer.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();

        params.put("SessionToken", sessionToken);

        String url = getString(R.string.api_url) + "/api/lpr-end-session";
        JsonObjectRequest request = new JsonObjectRequest(
                url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success only the success message stays visible; the title, prompt,
                        // buttons, spinner and error line are hidden.
                        progressBarContainer.setVisibility(View.GONE);
                        recognitionInfoContainer.setVisibility(View.GONE);
                        startButtonContainer.setVisibility(View.GONE);
                        cancelButtonContainer.setVisibility(View.GONE);
                        successMessageContainer.setVisibility(View.VISIBLE);
                        titleContainer.setVisibility(View.GONE);
                        txtErrorMessage.setVisibility(View.GONE);

                        // The three-second pause runs on a new thread, so the UI thread stays free
                        // to show the success message. After it, the notification is cancelled and
                        // the task is closed from that thread.
                        new Thread(() -> {
                            try {
                                TimeUnit.SECONDS.sleep(3);
                                removeNotification();
                                close();
                            } catch (Exception e) {
                                System.out.println("Got error: " + e.getMessage());
                            }
                        }).start();
                    }
                },
                e -> {
                    System.out.println("End parking error: ");
                    progressBarContainer.setVisibility(View.GONE);
                    recognitionInfoContainer.setVisibility(View.VISIBLE);
                    startButtonContainer.setVisibility(View.VISIBLE);
                    cancelButtonContainer.setVisibility(View.VISIBLE);

                    System.out.println("Volley error");
                    try {
                        // networkResponse is null when no response arrived, for example on a
                        // timeout; the exception is then caught and nothing is printed.
                        String jsonString = new String(e.networkResponse.data, "utf-8");
                        System.out.println(jsonString);
                    } catch (Exception e1) {
                    }
                    // The generic text is the default, and only the branches below that set their
                    // own text replace it.
                    txtErrorMessage.setText(genericErrorText);
                    // NoConnectionError is a subclass of NetworkError, so it is caught here first;
                    // both branches show the connection message.
                    if (e instanceof TimeoutError || e instanceof NoConnectionError) {
                        System.out.println("TimeoutError or NoConnectionError");
                        txtErrorMessage.setText(connectionErrorText);
                    }
                    else if (e instanceof AuthFailureError) {
                        System.out.println("AuthFailureError");
                    }
                    else if (e instanceof ServerError) {
                        System.out.println("ServerError");
                        try {
                            String jsonString = new String(e.networkResponse.data, "utf-8");
                            System.out.println("Response body: ");
                            System.out.println(jsonString);
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // A server body such as {"Error":"Session already ended"} shows its
                            // Error text. A body without that field shows the generic text, and a
                            // body that is not JSON leaves the generic text already set.
                            String errorMessage = jsonObject.optString("Error", genericErrorText);
                            txtErrorMessage.setText(errorMessage);
                        } catch (Exception e1) {
                        }
                    }
                    else if (e instanceof NetworkError) {
                        System.out.println("Ühenduse viga");
                        txtErrorMessage.setText(connectionErrorText);
                    }
                    else if (e instanceof ParseError) {
                        System.out.println("ParseError");
                    }
                    txtErrorMessage.setVisibility(View.VISIBLE);
                }
        ) {
            // Volley asks for headers when it sends the request, so the bearer value is the token
            // held at that moment.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        500000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request queue's threads, which each popup starts anew.
        this.queue.stop();
    }

    @Override
    public void onBackPressed() {
        clevertapDefaultInstance.pushEvent("Parking LPR end parking popup closed with back button");
        this.close();
    }

    /**
     * From API 21, finishAndRemoveTask ends the activity and removes its task from recents. Older
     * versions finish it and move the task to the back.
     */
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.finishAndRemoveTask();
        } else {
            this.finish();
            this.moveTaskToBack(true);
        }
    }

    public void closeApp(View view) {
        clevertapDefaultInstance.pushEvent("Parking LPR popup end parking CONTINUE tapped");

        this.close();
    }

    /**
     * finishAffinity ends this activity and those below it with the same affinity in this task.
     * MainActivity then starts in a new, cleared task.
     */
    public void launchApp(View view) {
        clevertapDefaultInstance.pushEvent("Parking LPR popup end parking Launch App tapped");

        this.finishAffinity();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Cancels the notification with id 1000. Any exception is swallowed, so the close that follows
     * still runs.
     */
    private void removeNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1000);
        } catch (Exception e) {
        }
    }

}
