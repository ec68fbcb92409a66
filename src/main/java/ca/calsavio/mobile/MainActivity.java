/*
 * Hosts the web app in a full-screen WebView and exposes a JavaScriptCommunication object to its
 * pages under the name Android. The first page comes from the downloaded copy when Config says to
 * use it, otherwise from the bundled one. When Config reports that an update check is due, a
 * background thread reads the server's version, unpacks a newer zip into the download path, stores
 * the version and reloads the page on the UI thread. The lifecycle callbacks keep GbcApplication's
 * running and paused flags current, and resume and new intents ask the bridge to deliver any
 * pending notification.
 */
package ca.calsavio.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Name the page's scripts use to reach the bridge; tests look the bridge up by this same name.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "Android";

    private WebView webView;
    private JavaScriptCommunication javaScriptCommunication;
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.config = new Config(this);
        ((GbcApplication) getApplication()).setMainActivityRunning(true);

        this.webView = new WebView(this);
        setContentView(this.webView);

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        this.javaScriptCommunication = new JavaScriptCommunication(this, this.webView);
        this.webView.addJavascriptInterface(this.javaScriptCommunication, JAVASCRIPT_INTERFACE_NAME);

        // The start page is chosen only here; a later update found by updateWebApp reloads the
        // downloaded index itself.
        this.webView.loadUrl(this.config.useDownloadedVersion() == true ? this.config.getDownloadedIndexUrl() : this.config.getBundledUrl());

        if (this.config.checkForUpdate() == true) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateWebApp();
                }
            }).start();
        }
    }

    /**
     * Runs on the thread started in onCreate. The version is stored only after downloadZip
     * returns, so a download that throws does not record the new version. Any network, parse or
     * unpacking failure is logged and leaves the page as it is.
     */
    private void updateWebApp() {
        try {
            int version = WebDownloader.getVersion(this.config.getVersionUrl());
            if (this.config.isNewVersion(version) == true) {
                WebDownloader.downloadZip(this.config.getDownloadUrl(), new File(this.config.getDownloadPath()));
                this.config.setVersion(version);
                // WebView may only be used on the UI thread, so the reload is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(config.getDownloadedIndexUrl());
                    }
                });
            } else {
                this.config.resetUpdateCheck();
            }
        } catch (Exception ex) {
            Log.w(TAG, "Web-app update failed", ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification intent can reach the activity while it is already running, so delivery is
        // attempted here as well as in onResume.
        this.javaScriptCommunication.handleNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((GbcApplication) getApplication()).setMainActivityPaused(false);
        this.javaScriptCommunication.handleNotification();
    }

    @Override
    protected void onPause() {
        ((GbcApplication) getApplication()).setMainActivityPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((GbcApplication) getApplication()).setMainActivityRunning(false);
        super.onDestroy();
    }
}
