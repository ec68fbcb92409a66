/*
 * Receives Firebase Cloud Messaging callbacks. A new device token is handed to
 * NotificationManager, and each incoming message is reduced to a small map that is parked on
 * GbcApplication for the web page to collect. When MainActivity is running and in the foreground,
 * the activity is started again so it can deliver that stored map.
 */
package ca.calsavio.mobile;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AppFirebaseMsgService";

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        NotificationManager mgr = new NotificationManager(this);
        mgr.refreshDeviceToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The cast requires GbcApplication to be the application class declared for the app; any
        // other class makes it throw ClassCastException.
        GbcApplication app = (GbcApplication)getApplication();
        // A fresh map is built on every message and always stored, so an undelivered earlier
        // notification is replaced. Only title, body, id and module are copied, and a message
        // carrying none of them still stores an empty map.
        Map<String, Object> notification = new HashMap<String, Object>();

        if(message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();
            if(title != null) {
                notification.put("title", title);
            }
            if(body != null) {
                notification.put("body", body);
            }
        }

        if(message.getData().size() > 0) {
            if(message.getData().containsKey("id")) {
                notification.put("id", message.getData().get("id"));
            }
            if(message.getData().containsKey("module")) {
                notification.put("module", message.getData().get("module"));
            }
        }

        app.setNotification(notification);

        // When the activity is stopped or paused nothing is launched, and the map waits until the
        // page sends registerNotificationHandler through JavaScriptCommunication.
        if(app.getMainActivityRunning() == true && app.getMainActivityPaused() == false) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
