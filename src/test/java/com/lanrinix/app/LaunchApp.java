/*
 * Launches MainActivity as the launcher would, with a local HotelSite on the SITE port, and prints
 * the loaded URL, the title and the visibility of the progress and error views instead of
 * asserting them. Robolectric's WebView loads no page, so the success callbacks are fired by hand
 * to run onPageStarted and onPageFinished. The server is stopped in finally even if the launch
 * throws.
 */
package com.lanrinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lanrinix.site.HotelSite;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;

/** Starts the app under Robolectric, its host here: mvn -q test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        HttpServer site = HotelSite.start(URI.create(PushRegistration.SITE).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
            // onPageFinished also calls PushRegistration.sync, which returns at once unless a
            // token and a cookie are saved.
            webView.performSuccessfulPageLoadClientCallbacks();
            System.out.println("URL loaded:  " + webView.getLastLoadedUrl());
            System.out.println("title:       " + activity.getTitle());
            System.out.println("progress:    " + shows(activity.findViewById(R.id.progress)));
            System.out.println("error_panel: " + shows(activity.findViewById(R.id.error_panel)));
        } finally {
            site.stop(0);
        }
    }

    private static String shows(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
