/*
 * Keeps this device's Firebase messaging token in AppPreferences and reports it to the server.
 * registerDeviceToken(true) fetches a fresh token asynchronously and passes it to
 * refreshDeviceToken, which saves it and calls registerDeviceToken(false). That second call posts
 * the saved token as JSON, registering it for the saved username or, when there is no username,
 * unregistering it. The production or test URL is chosen by the saved test-server flag. The
 * results of both the fetch and the POST are only logged.
 */
package ca.calsavio.mobile;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NotificationManager {

    private static final String TAG = "NotificationManager";
    private static final String DEVICE_TOKEN_KEY = "device_token";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single static client serves every instance, so its connection pool and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private AppPreferences prefs;

    public NotificationManager(Context context) {
        this.prefs = new AppPreferences(context);
    }

    public void refreshDeviceToken(String token) {
        this.prefs.putString(DEVICE_TOKEN_KEY, token);
        registerDeviceToken(false);
    }

    public void registerDeviceToken(boolean refreshToken) {
        // With true, this call only fetches the token; the POST happens on the second pass through
        // refreshDeviceToken, after the token has been saved.
        if (refreshToken == true) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() == true) {
                        refreshDeviceToken(task.getResult());
                    } else {
                        Log.w(TAG, "Fetching the device token failed");
                    }
                }
            });
            return;
        }

        String token = this.prefs.getString(DEVICE_TOKEN_KEY, "");
        // With no saved token there is nothing to register or unregister.
        if (token.isEmpty()) {
            return;
        }

        String username = this.prefs.getUsername();
        boolean useTestServer = this.prefs.getUseTestServer();
        JsonObject json = new JsonObject();
        String url;

        // Example: username john gives a register body with username, token and platform android.
        // An empty username, as after logout, sends only the token to the unregister URL.
        if (username.isEmpty() == false) {
            json.addProperty("username", username);
            json.addProperty("token", token);
            json.addProperty("platform", "android");
            url = Config.getRegisterDeviceUrl(useTestServer);
        } else {
            json.addProperty("token", token);
            url = Config.getUnRegisterDeviceUrl(useTestServer);
        }

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        // enqueue runs the call on OkHttp's own threads, so this method returns before the server
        // answers and callers never learn the outcome.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Device registration failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() == false) {
                    Log.w(TAG, "Device registration refused: " + call.request().url() + " " + response.code());
                }
                // Every response is closed, refused or not, so its connection is released.
                response.close();
            }
        });
    }
}
