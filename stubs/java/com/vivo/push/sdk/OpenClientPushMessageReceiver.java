/*
 * Stand-in for the unserved vivo push SDK (com.vivo.push): only the members this app calls. The
 * app's receiver extends this. The app never starts a vivo registration and no push service exists,
 * so nothing is sent to it: onReceive ignores what it gets.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
