package com.lanrinix.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PushPolicy {
    private PushPolicy() {}

    // The id becomes a notification tag, a preference key and part of an intent action.
    static boolean validNotificationId(String notificationId) {
        return notificationId != null && notificationId.matches("[A-Za-z0-9_-]{1,64}");
    }

    static String sessionHash(String session) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // A push is for this account only while the site's session is the one its binding was registered under.
    static boolean matchesAccount(String pushBinding, String binding, String session, String sessionHash) {
        return pushBinding != null && !pushBinding.isEmpty() && pushBinding.equals(binding)
            && session != null && !session.isEmpty() && sessionHash(session).equals(sessionHash);
    }
}
