/*
 * Keeps the app's push state in the private "push" preferences and registers the saved token with
 * the site. sync reads the token and the site's cookie, then on a new thread posts the token as
 * plain text with that cookie. On a 200 answer it stores the first response line as "binding" and
 * the SHA-256 hex of the cookie as "sessionHash", which openNotification later compares against
 * the tapped push and the current cookie.
 */
package com.lanrinix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class PushRegistration {
    /** The hotel's site; here the stand-in site in stubs/ on this machine. */
    static final String SITE = "http://localhost:8087/";

    private PushRegistration() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    static String currentSession() {
        // Returns the site's whole cookie string, or null when there is none; that exact string is
        // both sent and hashed, so any change to the cookies changes the hash.
        return CookieManager.getInstance().getCookie(SITE);
    }

    // Registers the saved token with the site under the current session, off the main thread.
    static void sync(Context context) {
        SharedPreferences settings = prefs(context);
        String token = settings.getString("token", null);
        String session = currentSession();
        // With no token or no session there is nothing to register, and no thread is started.
        if (token == null || session == null || session.isEmpty()) {
            return;
        }
        // Android does not allow network calls on the main thread, so the request runs on a thread
        // of its own.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "push/register").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The session is read before the thread starts, so the request and the saved hash
                // describe the same cookie even if it changes while the request runs.
                connection.setRequestProperty("Cookie", session);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(token.getBytes(StandardCharsets.UTF_8));
                }
                // Any other status leaves the earlier binding and hash as they were.
                if (connection.getResponseCode() == 200) {
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        // Both values go into one editor and one apply, so the binding is never
                        // saved with the hash of a different session.
                        settings.edit().putString("binding", in.readLine())
                            .putString("sessionHash", PushPolicy.sessionHash(session)).apply();
                    }
                }
                connection.disconnect();
            } catch (IOException ignored) {
                // The next page load or token tries again.
            }
        }).start();
    }
}
