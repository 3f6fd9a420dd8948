/*
 * Forwards each broadcast this receiver gets to
 * StarzVirtuosoServiceStarter.sendNotificationUpdate, which relays it as a notification-update
 * broadcast.
 */
package com.alroto.android.starzcommon.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent)
    {
        StarzVirtuosoServiceStarter.sendNotificationUpdate(context,intent);
    }
}
