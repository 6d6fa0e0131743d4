/*
 * Stand-in for the unserved vivo push SDK (com.vivo.push): only the members this app calls. The
 * app's receiver extends this and is declared in the manifest with an intent filter for
 * ACTION_RECEIVE. The app never starts a vivo registration, so no registration id is sent to it;
 * onReceive hands a clicked notification (EXTRA_CONTENT: its content, as the vivo push service
 * delivers one) to onNotificationMessageClicked.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    /** The content of a clicked notification. */
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (ACTION_RECEIVE.equals(intent.getAction()) && content != null) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(content));
        }
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
