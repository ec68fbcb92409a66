/*
 * Robolectric tests of MainActivity against the service processes started by ServiceStandIn. They
 * cover the web-app update cycle, the commands the page's JavaScriptCommunication bridge answers,
 * the intents it starts for openUrl and openApp, and the delivery of push notifications to the
 * page. Helpers find the WebView as the first child of the content view, fetch the bridge by its
 * interface name, and parse the last JavaScript evaluated into a map. Answers reach the page as a
 * call of the callback function with a single-quoted JSON string.
 */
package ca.calsavio.mobile;

import static ca.calsavio.mobile.ServiceStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quickconnect.family.json.JSONUtilities;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServiceStandIn {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Config config = new Config(context);

    static WebView webViewOf(Activity activity) {
        // setContentView puts the WebView in as the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ActivityController<MainActivity> openMainScreen() {
        // The update check is reset before each start; a test that needs a due check sets the
        // check date itself afterwards.
        this.config.resetUpdateCheck();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static JavaScriptCommunication bridgeOf(Activity activity) {
        return (JavaScriptCommunication) shadowOf(webViewOf(activity)).getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE_NAME);
    }

    // The answer handed to callbackFunc: (callbackFunc('json'))
    private static Map<?, ?> answer(ShadowWebView webView, String callbackFunc) throws Exception {
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("(" + callbackFunc + "('"));
        // Cuts the prefix '(' + name + "('", which is name length plus 3, and the closing "'))" of
        // 3 characters, then unescapes single quotes; for cb the JSON starts at index 5.
        return (Map<?, ?>) JSONUtilities.parse(js.substring(callbackFunc.length() + 3, js.length() - 3).replace("\\'", "'"));
    }

    @Test
    public void webAppUpdateIsUnpackedSavedAndShownWhenDue() throws Exception {
        MainActivity main = openMainScreen().get();
        // Before any download, the bundled asset page is shown with the production server
        // parameter.
        assertEquals("file:///android_asset/index.html?server=PROD", shadowOf(webViewOf(main)).getLastLoadedUrl());
        // The update runs on a plain thread, so the test waits and then drains the main looper to
        // run any reload it posted.
        Thread.sleep(500);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(50, config.getVersion());

        // An epoch last-check date makes the next start's check due, and that start downloads
        // version 51.
        new AppPreferences(context).putDate("prod-last-update-check", new Date(0));
        MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
        // await keeps draining the main looper until the runOnUiThread reload in updateWebApp has
        // shown the downloaded index.
        await(() -> config.getDownloadedIndexUrl().equals(shadowOf(webViewOf(updated)).getLastLoadedUrl()));
        assertEquals(51, config.getVersion());
        // The unpacked index must contain the new version's text, which shows the zip was written
        // to the download path.
        assertTrue(new String(Files.readAllBytes(Paths.get(config.getDownloadedIndexPath()))).contains("version 51"));
        // A later start, even with the check reset, opens the downloaded copy directly.
        assertEquals(config.getDownloadedIndexUrl(), shadowOf(webViewOf(openMainScreen().get())).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersTheWebAppsCommands() throws Exception {
        AppPreferences prefs = new AppPreferences(context);
        prefs.putUsername("john");
        prefs.putRoles("STUDENT");
        MainActivity main = openMainScreen().get();
        JavaScriptCommunication bridge = bridgeOf(main);
        ShadowWebView webView = shadowOf(webViewOf(main));

        // The request id is echoed in each answer, so the page can pair answers with its requests.
        bridge.postMessage("{\"cmd\": \"getUserInfo\", \"id\": 7, \"callbackFunc\": \"nativeInterface.userInfo\"}");
        Map<?, ?> userInfo = answer(webView, "nativeInterface.userInfo");
        assertEquals("john", userInfo.get("username"));
        assertEquals("STUDENT", userInfo.get("roles"));
        assertEquals(7L, userInfo.get("id"));

        bridge.postMessage("{\"cmd\": \"getAppInfo\", \"id\": 8, \"callbackFunc\": \"cb\"}");
        Map<?, ?> appInfo = answer(webView, "cb");
        assertEquals("6.3.0", appInfo.get("version"));
        assertEquals(617L, appInfo.get("build"));

        // An unknown command still gets an answer carrying its id.
        bridge.postMessage("{\"cmd\": \"somethingNew\", \"id\": 9, \"callbackFunc\": \"cb\"}");
        assertEquals(9L, answer(webView, "cb").get("id"));

        // This JSON lacks its closing brace, so nothing is evaluated and the last answer is still
        // the one for id 9.
        bridge.postMessage("{\"cmd\": \"getUserInfo\", \"id\": 10, \"callbackFunc\": \"cb\"");
        assertEquals(9L, answer(webView, "cb").get("id"));

        // The event appears in the captured log under the FirebaseAnalytics tag, with the content
        // type and item id as parameters.
        bridge.postMessage("{\"cmd\": \"logSelectContent\", \"contentType\": \"news\", \"itemId\": \"42\"}");
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("select_content") && logged.contains("content_type=news") && logged.contains("item_id=42"));
    }

    @Test
    public void bridgeOpensUrlsAndApps() throws Exception {
        MainActivity main = openMainScreen().get();
        JavaScriptCommunication bridge = bridgeOf(main);

        // With external true, the url goes to an ACTION_VIEW intent for another app instead of the
        // in-app browser.
        bridge.postMessage("{\"cmd\": \"openUrl\", \"url\": \"https://www.college.example/\", \"external\": true}");
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.college.example/", external.getDataString());

        // Without external, each option becomes an extra of the WebBrowserActivity intent; the
        // JSON key basicAuth arrives as useBasicAuth, and authRetries arrives as a long.
        bridge.postMessage("{\"cmd\": \"openUrl\", \"url\": \"https://lib.college.example/\", \"authProviderUrl\": \"https://sso.college.example/\", "
                + "\"authProviderJavaScript\": \"signIn()\", \"authRetries\": 2, \"basicAuth\": true, \"webCacheName\": \"library\", \"hideToolbar\": true}");
        Intent inApp = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://lib.college.example/", inApp.getStringExtra("url"));
        assertEquals("https://sso.college.example/", inApp.getStringExtra("authProviderUrl"));
        assertEquals("signIn()", inApp.getStringExtra("authProviderJavaScript"));
        assertEquals(2L, inApp.getLongExtra("authRetries", 0));
        assertTrue(inApp.getBooleanExtra("useBasicAuth", false));
        assertEquals("library", inApp.getStringExtra("webCacheName"));
        assertTrue(inApp.getBooleanExtra("hideToolbar", false));

        // Registering a handler for the app url makes it resolvable, so openApp starts that view
        // intent.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "example.timetable";
        viewer.activityInfo.name = "example.timetable.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("timetable://today")), viewer);
        bridge.postMessage("{\"cmd\": \"openApp\", \"appUrl\": \"timetable://today\", \"storeUrl\": \"https://store.example/timetable\"}");
        assertEquals("timetable://today", shadowOf(main).getNextStartedActivity().getDataString());

        // An appUrl naming an installed package, here this app, opens that package's launcher
        // activity, LoginActivity.
        bridge.postMessage("{\"cmd\": \"openApp\", \"appUrl\": \"ca.calsavio.mobile\", \"storeUrl\": \"https://store.example/college\"}");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // This url is neither resolvable nor an installed package, so the store url opens instead.
        bridge.postMessage("{\"cmd\": \"openApp\", \"appUrl\": \"example.missing\", \"storeUrl\": \"https://store.example/missing\"}");
        assertEquals("https://store.example/missing", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushNotificationReachesTheRegisteredHandlerOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = openMainScreen();
        ShadowWebView webView = shadowOf(webViewOf(controller.get()));
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        Bundle message = new Bundle();
        // Keys under gcm.notification become the RemoteMessage's notification title and body,
        // while id and module travel as data.
        message.putString("gcm.notification.title", "Campus closed");
        message.putString("gcm.notification.body", "Snow day");
        message.putString("id", "12");
        message.putString("module", "news");

        service.onMessageReceived(new RemoteMessage(message));
        // The intent the service started is fed back through newIntent, reaching
        // MainActivity.onNewIntent.
        controller.newIntent(shadowOf(service).getNextStartedActivity());
        // No page handler is registered yet, so nothing is evaluated and the notification stays
        // stored in GbcApplication.
        assertNull(webView.getLastEvaluatedJavascript());
        assertNotNull(((GbcApplication) context).getNotification());

        // Registering the handler delivers the stored notification to
        // nativeInterface.notificationHandler and clears it from GbcApplication.
        bridgeOf(controller.get()).postMessage("{\"cmd\": \"registerNotificationHandler\"}");
        Map<?, ?> notification = answer(webView, "nativeInterface.notificationHandler");
        assertEquals("Campus closed", notification.get("title"));
        assertEquals("Snow day", notification.get("body"));
        assertEquals("12", notification.get("id"));
        assertEquals("news", notification.get("module"));
        assertNull(((GbcApplication) context).getNotification());

        // While the activity is paused, the service starts no activity; resume then hands the new
        // notification, id 13, to the handler already registered.
        controller.pause();
        message.putString("id", "13");
        service.onMessageReceived(new RemoteMessage(message));
        assertNull(shadowOf(service).getNextStartedActivity());
        controller.resume();
        assertEquals("13", answer(webView, "nativeInterface.notificationHandler").get("id"));
    }
}
