package com.alroto.handheld.service;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;

import app.update.AppPrefs;

/**
 * Leanplum Firebase Cloud Messaging service.
 */
public class FirebasePushService extends LeanplumPushFirebaseMessagingService {
    /**
     * Hands a Leanplum push on to Leanplum if the user has push notifications enabled.
     *
     * @param message Firebase Cloud Message representation of the notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only pushes from Leanplum are handled. To determine if the push
        // notification is from Leanplum, check the notification data for "lp_version".
        if (!message.getData().containsKey("lp_version")) {
            return;
        }
        // With no stored setting the default is true, so Leanplum pushes go through unless the
        // user has turned them off.
        boolean enabled = AppPrefs.getBool(getApplicationContext(), null, "com.alroto.mobile.settings.push.notifications", true);
        String safe = message.getData().toString();
        // When the setting is off, the message is dropped and Leanplum never sees it.
        if (enabled) {
            super.onMessageReceived(message);
        }
    }
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
