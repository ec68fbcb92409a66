/*
 * Bridge exposed to the WebView's JavaScript. The page calls postMessage with a JSON command, and
 * the bridge acts on preferences, the activity, analytics or other apps. getUserInfo, getAppInfo
 * and any unrecognised cmd fall through to the common tail, which adds the request id and calls
 * the named callback through sendResponse. Every other command returns early with no reply.
 * Pending push notifications use the same path and go to nativeInterface.notificationHandler once
 * the page has registered.
 */
package ca.calsavio.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.HashMap;

import org.quickconnect.family.json.JSONException;
import org.quickconnect.family.json.JSONUtilities;

public class JavaScriptCommunication {

    MainActivity activity;
    WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;

    public JavaScriptCommunication(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Input is ignored when it is null. Bad JSON, a missing cmd (NullPointerException) or a value
     * of the wrong type (ClassCastException) is caught and printed, and the page gets no callback.
     */
    @JavascriptInterface
    public void postMessage(String jsonString) {

        HashMap<String, Object> json;
        String callbackFunc;
        HashMap<String, Object> response;

        if(jsonString != null) {
            try {
                json = (HashMap) JSONUtilities.parse(jsonString);

                String cmd = (String) json.get("cmd");
                // A missing id leaves null, which is echoed back; an id that is not a Long aborts
                // the call through the catch.
                Long callbackFuncId = (Long) json.get("id");
                response = new HashMap<String, Object>();

                if(cmd.equals("getUserInfo") == true) {
                    AppPreferences prefs = new AppPreferences(activity);
                    response.put("username", prefs.getUsername());
                    // These are the decrypted stored credentials and roles, which are empty
                    // strings after logout.
                    response.put("password", prefs.getPassword());
                    response.put("roles", prefs.getRoles());

                } else if(cmd.equals("logout") == true) {
                    // The handler is marked not ready first, so later notifications stay parked
                    // instead of going to a page being torn down. Credentials are then cleared,
                    // NotificationManager is called with false, and LoginActivity is brought to
                    // the top while this activity finishes. No reply is sent.
                    GbcApplication app = (GbcApplication)activity.getApplication();
                    app.setNotificationHandlerReady(false);
                    AppPreferences prefs = new AppPreferences(activity);
                    prefs.logout();
                    new NotificationManager(activity).registerDeviceToken(false);

                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                } else if(cmd.equals("registerNotificationHandler")) {
                    GbcApplication app = (GbcApplication)activity.getApplication();
                    app.setNotificationHandlerReady(true);
                    // A notification that arrived before the page was ready is flushed now.
                    if(app.getNotification() != null) {
                        handleNotification();
                    }
                    return;
                } else if(cmd.equals("logSelectContent")) {
                    String contentType = (String)json.get("contentType");
                    String itemId = (String)json.get("itemId");

                    Bundle itemParams = new Bundle();
                    itemParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                    itemParams.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, itemParams);
                    return;
                } else if(cmd.equals("openUrl") == true) {

                    Boolean useExternal = (Boolean)json.get("external");

                    // Only an explicit true opens the URL through a system VIEW intent; false or
                    // absent opens WebBrowserActivity.
                    if(useExternal != null && useExternal == true) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)json.get("url")));
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebBrowserActivity.class);
                        intent.putExtra("url", (String)json.get("url"));
                        intent.putExtra("authProviderUrl", (String)json.get("authProviderUrl"));
                        intent.putExtra("authProviderJavaScript", (String)json.get("authProviderJavaScript"));
                        // The Long and Boolean casts resolve to the Serializable overload of
                        // putExtra, so absent keys become null extras rather than failing on
                        // unboxing.
                        intent.putExtra("authRetries", (Long)json.get("authRetries"));
                        intent.putExtra("useBasicAuth", (Boolean)json.get("basicAuth"));
                        intent.putExtra("webCacheName", (String)json.get("webCacheName"));
                        intent.putExtra("hideToolbar", (Boolean)json.get("hideToolbar"));
                        activity.startActivity(intent);
                    }
                    return;
                } else if(cmd.equals("openApp") == true) {
                    Intent intent = null;
                    PackageManager manager = activity.getPackageManager();
                    String appUrl = (String)json.get("appUrl");

                    // A value containing "://" is treated as a URI and kept only if some activity
                    // can handle it. Any other value is treated as a package name for a launch
                    // intent. If either lookup gives null, storeUrl is opened instead.
                    if(appUrl.contains("://") == true) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(appUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(activity.getPackageManager()) == null) {
                            intent = null;
                        }
                    } else {
                        intent = manager.getLaunchIntentForPackage(appUrl);
                    }

                    if(intent != null) {
                        activity.startActivity(intent);
                    } else {
                        String storeUrl = (String)json.get("storeUrl");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        activity.startActivity(intent);
                    }
                    return;
                } else if(cmd.equals("getAppInfo")) {
                    String version = null;
                    Integer build = null;

                    try {
                        PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        version = pinfo.versionName;
                        // versionCode is boxed here. If the lookup fails, version and build stay
                        // null and are sent as nulls.
                        build = pinfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    response.put("version", version);
                    response.put("build", build);
                }

                // This is the common tail for commands that reply, including unrecognised ones,
                // which get a map holding only the id.
                response.put("id", callbackFuncId);
                callbackFunc = (String)json.get("callbackFunc");
                sendResponse(response, callbackFunc);

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Nothing is sent when response or callbackFunc is null. JSONException from stringify goes to
     * the caller.
     */
    public void sendResponse(final Serializable response, String callbackFunc) throws JSONException {

        if(response != null && callbackFunc != null) {
            final String jsonStr = JSONUtilities.stringify(response);
            // Escape for embedding inside a single-quoted JavaScript string literal
            final String escapedJson = jsonStr.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again. Example: callback cb and JSON {"n":"O'Neil"} give
            // (cb('{"n":"O\'Neil"}')), and the page receives the JSON as a string. The callback
            // name is inserted verbatim.
            final String changedCallback = "(".concat(callbackFunc).concat("('").concat(escapedJson).concat("'))");

            // @JavascriptInterface methods run on a background thread, while evaluateJavascript
            // must run on the UI thread, hence this hop.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(changedCallback, null);
                }
            });
        }
    }

    /**
     * A notification is delivered at most once: the slot is cleared even when sending threw, so a
     * failed delivery is not retried. Nothing happens until the page has registered its handler.
     */
    public void handleNotification() {
        GbcApplication app = (GbcApplication)activity.getApplication();
        if(app.getNotificationHandlerReady() && app.getNotification() != null) {
            try {
                sendResponse((Serializable)app.getNotification(), "nativeInterface.notificationHandler");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            app.setNotification(null);
        }
    }

}
