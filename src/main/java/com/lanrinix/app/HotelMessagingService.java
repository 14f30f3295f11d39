/*
 * Turns incoming push messages into local notifications for the signed-in account and keeps the
 * push token registered. onNewToken saves the token and calls PushRegistration.sync;
 * onMessageReceived checks the message's id and binding through PushPolicy, skips ids already
 * shown, prunes old markers and posts a notification that opens MainActivity. The token, binding,
 * session hash and seen markers all live in the preferences returned by PushRegistration.prefs.
 */
package com.lanrinix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HotelMessagingService extends FirebaseMessagingService {
    static final String CHANNEL = "orders_and_messages";

    /**
     * Channels exist only from API 26, so on older devices nothing is registered and the builder's
     * channel id is ignored.
     */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Заказы и сообщения",
                NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Статусы бронирований, услуг и новые сообщения");
            context.getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored before sync runs, so it is already in the shared preferences when
        // registration is attempted.
        PushRegistration.prefs(this).edit().putString("token", token).apply();
        PushRegistration.sync(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String notificationId = data.get("notificationId");
        SharedPreferences settings = PushRegistration.prefs(this);
        // A message with an invalid id, or whose binding does not match the stored binding and
        // current session, is dropped without a notification.
        if (PushPolicy.validNotificationId(notificationId)
            && PushPolicy.matchesAccount(data.get("binding"), settings.getString("binding", ""),
                PushRegistration.currentSession(), settings.getString("sessionHash", ""))) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                return;
            }
            createChannel(this);
            // A repeated delivery of the same notificationId finds its marker and is shown only
            // once.
            String seenKey = "seen_" + notificationId;
            if (settings.contains(seenKey)) {
                return;
            }
            SharedPreferences.Editor editor = settings.edit();
            // Drop "seen" markers older than two days.
            for (Map.Entry<String, ?> item : settings.getAll().entrySet()) {
                if (item.getKey().startsWith("seen_") && item.getValue() instanceof Long
                    && (Long) item.getValue() < System.currentTimeMillis() - 172800000L) {
                    editor.remove(item.getKey());
                }
            }
            // The action includes the notificationId because extras are not compared when matching
            // PendingIntents. With one request code and FLAG_UPDATE_CURRENT, a shared action would
            // let each new message overwrite the extras of earlier notifications.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                    .setAction("com.lanrinix.app.PUSH." + notificationId)
                    .putExtra("notificationId", notificationId)
                    .putExtra("pushBinding", data.get("binding"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = data.get("title");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title == null || title.isEmpty() ? "Harbor Stay" : title)
                .setContentText("Откройте приложение, чтобы посмотреть подробности.")
                .setContentIntent(pendingIntent).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            try {
                // Posting under the notificationId tag keeps different messages from replacing
                // each other. If a SecurityException is thrown, no marker is written, so a later
                // delivery can try again.
                NotificationManagerCompat.from(this).notify(notificationId, 0, builder.build());
                editor.putLong(seenKey, System.currentTimeMillis()).apply();
            } catch (SecurityException ignored) { }
        }
    }
}
