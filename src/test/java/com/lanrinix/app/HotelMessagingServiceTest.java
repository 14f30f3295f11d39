/*
 * Exercises HotelMessagingService under Robolectric by building pushes from a Bundle and passing
 * them to onMessageReceived, then checking the shadow NotificationManager and the prefs returned
 * by PushRegistration.prefs. setUp gives each test the cookie "session=guest-1", which is the
 * session a saved hash must match. The first test lets the real registration run against a local
 * HotelSite, while the second seeds the binding and hash directly and needs no server. tearDown
 * stops a server only when a test started one.
 */
package com.lanrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrinix.site.HotelSite;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class HotelMessagingServiceTest {
    private HotelMessagingService service;
    private SharedPreferences settings;
    private ShadowNotificationManager notifications;
    private HttpServer site;

    @Before
    public void setUp() {
        service = Robolectric.setupService(HotelMessagingService.class);
        settings = PushRegistration.prefs(service);
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
        CookieManager.getInstance().setCookie(PushRegistration.SITE, "session=guest-1");
    }

    @After
    public void tearDown() {
        if (site != null) {
            site.stop(0);
        }
    }

    private void push(String notificationId, String binding, String title) {
        Bundle data = new Bundle();
        data.putString("notificationId", notificationId);
        data.putString("binding", binding);
        data.putString("title", title);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void newTokenIsRegisteredAndPushesForTheAccountAreShown() throws Exception {
        // The server listens on the port of PushRegistration.SITE, so the POST from sync reaches
        // it.
        site = HotelSite.start(URI.create(PushRegistration.SITE).getPort());
        service.onNewToken("token-1");
        // Registration finishes on another thread, so this polls up to 100 times at 50 ms, about
        // five seconds, until a binding is saved.
        for (int i = 0; i < 100 && !settings.contains("binding"); i++) {
            Thread.sleep(50);
        }
        String binding = settings.getString("binding", null);
        assertNotNull(binding);
        assertEquals("token-1", settings.getString("token", null));

        push("order-7", binding, "Бронь подтверждена");
        // A push with an empty title is expected to show with the site's fixed title, checked
        // below.
        push("message-8", binding, "");

        assertEquals(2, notifications.size());
        // Notifications are looked up by a tag equal to the notification id and an id of 0.
        Notification first = notifications.getNotification("order-7", 0);
        assertEquals("Бронь подтверждена", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HotelMessagingService.CHANNEL, first.getChannelId());
        assertEquals(Notification.VISIBILITY_PRIVATE, first.visibility);
        assertEquals("Harbor Stay", notifications.getNotification("message-8", 0).extras.getString(Notification.EXTRA_TITLE));
        // Each shown push leaves a "seen_" key followed by its id.
        assertTrue(settings.contains("seen_order-7"));
        assertTrue(settings.contains("seen_message-8"));
    }

    @Test
    public void pushesNotForThisAccountOrAlreadySeenAreNotShown() {
        settings.edit().putString("binding", "binding-1")
            .putString("sessionHash", PushPolicy.sessionHash("session=guest-1")).apply();

        // Each of these six pushes is rejected for a single reason: an id with a space, a null id,
        // a 65-character id, a foreign binding, a different cookie, and no cookie at all.
        push("bad id", "binding-1", "t");
        push(null, "binding-1", "t");
        push("x".repeat(65), "binding-1", "t");
        push("order-1", "binding-2", "t");
        CookieManager.getInstance().setCookie(PushRegistration.SITE, "session=guest-2");
        push("order-1", "binding-1", "t");
        CookieManager.getInstance().removeAllCookies(null);
        push("order-1", "binding-1", "t");
        assertEquals(0, notifications.size());

        CookieManager.getInstance().setCookie(PushRegistration.SITE, "session=guest-1");
        long now = System.currentTimeMillis();
        // One entry is three days old and the other one day old; after the next shown push only
        // the older one is expected to be gone, so the cutoff lies between one and three days.
        settings.edit().putLong("seen_old", now - 3 * 86400000L).putLong("seen_recent", now - 86400000L).apply();
        push("order-1", "binding-1", "t");
        assertEquals(1, notifications.size());
        assertFalse(settings.contains("seen_old"));
        assertTrue(settings.contains("seen_recent"));

        // After everything is cancelled, a repeat of order-1 stays hidden because its seen entry
        // remains, so repeats are dropped by id, not by what is on screen.
        service.getSystemService(NotificationManager.class).cancelAll();
        push("order-1", "binding-1", "t");
        assertEquals(0, notifications.size());

        // While notifications are disabled the push is not marked seen, so the same id still shows
        // once they are enabled again.
        notifications.setNotificationsEnabled(false);
        push("order-2", "binding-1", "t");
        assertFalse(settings.contains("seen_order-2"));
        notifications.setNotificationsEnabled(true);
        push("order-2", "binding-1", "t");
        assertNotNull(notifications.getNotification("order-2", 0));
        assertNull(notifications.getNotification("order-1", 0));
    }
}
