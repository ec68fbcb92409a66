package ca.calsavio.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebBrowserActivity extends AppCompatActivity {

    private WebView webView;
    private String authProviderUrl;
    private String authProviderJavaScript;
    private long authRetries;
    private long authAttempts = 0;
    private boolean useBasicAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.authProviderUrl = intent.getStringExtra("authProviderUrl");
        this.authProviderJavaScript = intent.getStringExtra("authProviderJavaScript");
        this.authRetries = intent.getLongExtra("authRetries", 0);
        this.useBasicAuth = intent.getBooleanExtra("useBasicAuth", false);

        if (intent.getBooleanExtra("hideToolbar", false) == true && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        this.webView = new WebView(this);
        setContentView(this.webView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (useBasicAuth == true) {
                    AppPreferences prefs = new AppPreferences(WebBrowserActivity.this);
                    handler.proceed(prefs.getUsername(), prefs.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (authProviderUrl != null && authProviderJavaScript != null && url.startsWith(authProviderUrl) && authAttempts < authRetries) {
                    authAttempts++;
                    view.evaluateJavascript(authProviderJavaScript, null);
                }
            }
        });

        this.webView.loadUrl(intent.getStringExtra("url"));
    }
}
