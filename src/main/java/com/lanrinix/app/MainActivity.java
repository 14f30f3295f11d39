/*
 * Hosts the site in a WebView with JavaScript on, showing a progress view while pages load and an
 * error panel with retry and open-in-browser buttons when a page itself fails to load. Each
 * finished page calls PushRegistration.sync, so the saved push token is registered under whatever
 * session the site now has. A launching or new intent that carries a notification id loads that
 * notification's page only when PushPolicy finds that its binding and the current cookie still
 * match what the last registration saved. When no accepted notification arrives at launch, the
 * start page loads instead.
 */
package com.lanrinix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        HotelMessagingService.createChannel(this);
        webView = findViewById(R.id.webview);
        View progress = findViewById(R.id.progress);
        View errorPanel = findViewById(R.id.error_panel);
        TextView errorMessage = findViewById(R.id.error_message);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Signing in or out on the site changes the session the token is registered under.
                PushRegistration.sync(MainActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts or frames are ignored, so one broken asset does not
                // cover a page that loaded; only a failure of the page itself shows the panel.
                if (request.isForMainFrame()) {
                    errorMessage.setText(error.getDescription());
                    errorPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.retry_button).setOnClickListener(v -> {
            errorPanel.setVisibility(View.GONE);
            // The panel is hidden first; if the reload fails again, onReceivedError shows it again
            // with the new description.
            webView.reload();
        });
        findViewById(R.id.browser_button).setOnClickListener(v -> {
            // getUrl can be null before any page has loaded, and the browser then opens the start
            // page.
            String url = webView.getUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? PushRegistration.SITE : url)));
        });
        // A plain launch or a rejected push returns false here and gets the start page, while in
        // onNewIntent a rejected push leaves the current page as it is.
        if (!openNotification(getIntent())) {
            webView.loadUrl(PushRegistration.SITE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotification(intent);
    }

    // Loads the tapped notification's page while its push still belongs to the signed-in account.
    private boolean openNotification(Intent intent) {
        // The id is checked first, so it can only be 1 to 64 letters, digits, underscores or
        // dashes. Both the intent's binding must equal the saved one and the SHA-256 hash of the
        // cookie must equal the saved sessionHash, so a tap after signing out or switching
        // accounts is rejected.
        String notificationId = intent.getStringExtra("notificationId");
        SharedPreferences settings = PushRegistration.prefs(this);
        if (!PushPolicy.validNotificationId(notificationId)
            || !PushPolicy.matchesAccount(intent.getStringExtra("pushBinding"), settings.getString("binding", ""),
                PushRegistration.currentSession(), settings.getString("sessionHash", ""))) {
            return false;
        }
        // For example, the id "order-7" loads SITE + "notifications/order-7".
        webView.loadUrl(PushRegistration.SITE + "notifications/" + notificationId);
        return true;
    }
}
