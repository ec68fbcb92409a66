/*
 * Drives WebBrowserActivity under Robolectric through the extras of its starting intent and checks
 * what its WebView loads and how its WebViewClient answers. Each test builds a fresh activity
 * through open, reaches its WebView with webViewOf from MainActivityTest, and reads it through
 * Robolectric shadows. The class extends ServiceStandIn, whose await polls a condition until it
 * holds; the web cache test expects the service behind it to offer a "library" cache at version 3
 * and no "maps" cache.
 */
package ca.calsavio.mobile;

import static ca.calsavio.mobile.MainActivityTest.webViewOf;
import static ca.calsavio.mobile.ServiceStandIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest extends ServiceStandIn {

    private final Context context = RuntimeEnvironment.getApplication();

    private WebBrowserActivity open(Intent intent) {
        // setClass replaces any component on the intent, so callers pass only extras; setup()
        // carries the activity through create, start and resume, so its first page load has
        // already been asked for when this returns.
        return Robolectric.buildActivity(WebBrowserActivity.class, intent.setClass(context, WebBrowserActivity.class)).setup().get();
    }

    @Test
    public void showsTheUrlAndHidesTheToolbarWhenAsked() {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "https://www.college.example/help"));
        assertEquals("https://www.college.example/help", shadowOf(webViewOf(browser)).getLastLoadedUrl());
        // With no hideToolbar extra, the action bar stays visible.
        assertTrue(browser.getSupportActionBar().isShowing());

        assertFalse(open(new Intent().putExtra("url", "https://www.college.example/").putExtra("hideToolbar", true)).getSupportActionBar().isShowing());
    }

    @Test
    public void answersHttpAuthAndRunsTheAuthProviderScriptAtMostAuthRetriesTimes() {
        // The username and password stored here are what the activity must hand to the HTTP auth
        // handler below.
        AppPreferences prefs = new AppPreferences(context);
        prefs.putUsername("john");
        prefs.putPassword("college-pass");
        WebBrowserActivity browser = open(new Intent().putExtra("url", "https://lib.college.example/")
                .putExtra("useBasicAuth", true).putExtra("authProviderUrl", "https://sso.college.example/")
                .putExtra("authProviderJavaScript", "signIn()").putExtra("authRetries", 2L));
        WebViewClient client = shadowOf(webViewOf(browser)).getWebViewClient();

        String[] credentials = new String[2];
        // This handler records the arguments of proceed instead of sending them anywhere, so the
        // test can compare them with what was stored.
        client.onReceivedHttpAuthRequest(webViewOf(browser), new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }
        }, "lib.college.example", "Library");
        assertArrayEquals(new String[] { "john", "college-pass" }, credentials);

        int[] runs = new int[1];
        // This WebView checks that the script is the one named in authProviderJavaScript and
        // counts the calls, without running anything.
        WebView page = new WebView(browser) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                assertEquals("signIn()", script);
                runs[0]++;
            }
        };
        // A finished page outside authProviderUrl must not run the script.
        client.onPageFinished(page, "https://lib.college.example/");
        assertEquals(0, runs[0]);
        // Three finished loads of a page under the provider URL, with authRetries at 2: the script
        // runs on the first two and not on the third, so the count ends at 2.
        for (int i = 0; i < 3; i++) {
            client.onPageFinished(page, "https://sso.college.example/login");
        }
        assertEquals(2, runs[0]);
    }

    @Test
    public void webCacheIsFetchedFromTheServiceAndShown() throws Exception {
        WebView library = webViewOf(open(new Intent().putExtra("url", "https://lib.college.example/").putExtra("webCacheName", "library")));
        File index = new File(context.getFilesDir(), "webCache/library/index.html");
        // The WebView loading index.html from filesDir/webCache/library as a file URL shows that
        // the cache was fetched and unpacked there.
        await(() -> ("file://" + index.getAbsolutePath()).equals(shadowOf(library).getLastLoadedUrl()));
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("version 3"));
        // The cache's version is stored under web_cache_version_ followed by the cache name.
        assertEquals(3, (int) new AppPreferences(context).getInt("web_cache_version_library", 0));

        // For a cache name the service does not offer, the activity ends up loading the plain url.
        WebView unknown = webViewOf(open(new Intent().putExtra("url", "https://www.college.example/maps").putExtra("webCacheName", "maps")));
        await(() -> "https://www.college.example/maps".equals(shadowOf(unknown).getLastLoadedUrl()));
    }
}
