// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. FCM delivers only through Google Play
// services and Google's servers, neither of which is here; tests and the start play its part by calling
// these callbacks on the app's service. Only the members that the app uses.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
