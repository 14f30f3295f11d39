/*
 * Checks how MainActivity is wired under Robolectric: which URL the WebView loads for each intent,
 * how the progress and error views follow client callbacks, what the retry and browser buttons do,
 * and that a finished page registers the token. No real page loads, so the tests call the
 * WebViewClient callbacks through the shadow. They also build WebResourceRequest and
 * WebResourceError by hand to choose a page or subresource failure.
 */
package com.lanrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanrinix.site.HotelSite;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup runs create, start and resume, so the first load in onCreate has happened by the time
     * it returns.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * Of these members, MainActivity reads only isForMainFrame; the rest return fixed values.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PushRegistration.SITE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The panel must show this description exactly as given.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    @Test
    public void launcherLoadsStartPageAndShowsProgressWhileLoading() throws Exception {
        MainActivity activity = start(launcher());
        // A launcher intent carries no notificationId, so the start page loads.
        assertEquals(PushRegistration.SITE, webView(activity).getLastLoadedUrl());
        assertNotNull(activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(HotelMessagingService.CHANNEL));

        WebView view = activity.findViewById(R.id.webview);
        View progress = activity.findViewById(R.id.progress);
        webView(activity).getWebViewClient().onPageStarted(view, PushRegistration.SITE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Signing in on the site then finishing a page registers the saved token under the new session.
        CookieManager.getInstance().setCookie(PushRegistration.SITE, "session=guest-1");
        PushRegistration.prefs(activity).edit().putString("token", "token-1").apply();
        // The server starts before onPageFinished so the POST from sync has something to reach.
        HttpServer site = HotelSite.start(URI.create(PushRegistration.SITE).getPort());
        try {
            webView(activity).getWebViewClient().onPageFinished(view, PushRegistration.SITE);
            assertEquals(View.GONE, progress.getVisibility());
            // The registration thread saves the binding and hash together; this polls up to about
            // five seconds for them.
            for (int i = 0; i < 100 && !PushRegistration.prefs(activity).contains("binding"); i++) {
                Thread.sleep(50);
            }
            // The saved hash must be the SHA-256 of the exact cookie string that sync sent.
            assertEquals(PushPolicy.sessionHash("session=guest-1"),
                PushRegistration.prefs(activity).getString("sessionHash", null));
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void failedPageShowsErrorPanelWithRetryAndBrowser() {
        MainActivity activity = start(launcher());
        WebView view = activity.findViewById(R.id.webview);
        View panel = activity.findViewById(R.id.error_panel);
        WebViewClient client = webView(activity).getWebViewClient();

        // A subresource failure must leave the panel hidden; only the page's own failure shows it.
        client.onReceivedError(view, request(false), OFFLINE);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(view, request(true), OFFLINE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("net::ERR_INTERNET_DISCONNECTED",
            ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Retry hides the panel and reloads exactly once.
        assertEquals(1, webView(activity).getReloadInvocations());

        activity.findViewById(R.id.browser_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The start page is the only URL loaded, so the browser gets it whether getUrl returned it
        // or was null.
        assertEquals(PushRegistration.SITE, browser.getDataString());
    }

    @Test
    public void notificationTapOpensItsPageOnlyForTheSameAccount() {
        // The seeded binding and hash match this cookie, so pushes carrying "binding-1" are
        // accepted.
        CookieManager.getInstance().setCookie(PushRegistration.SITE, "session=guest-1");
        PushRegistration.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("binding", "binding-1")
            .putString("sessionHash", PushPolicy.sessionHash("session=guest-1")).apply();

        ActivityController<MainActivity> tapped = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("notificationId", "order-7").putExtra("pushBinding", "binding-1")).setup();
        MainActivity activity = tapped.get();
        assertEquals(PushRegistration.SITE + "notifications/order-7", webView(activity).getLastLoadedUrl());
        // newIntent goes through onNewIntent and replaces the page in the same activity.
        tapped.newIntent(new Intent().putExtra("notificationId", "message-8").putExtra("pushBinding", "binding-1"));
        assertEquals(PushRegistration.SITE + "notifications/message-8", webView(activity).getLastLoadedUrl());

        // A different binding is rejected, so a new activity falls back to the start page.
        activity = start(new Intent().putExtra("notificationId", "order-7").putExtra("pushBinding", "binding-2"));
        assertEquals(PushRegistration.SITE, webView(activity).getLastLoadedUrl());
    }
}
