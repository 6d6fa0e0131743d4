/*
 * Stand-in for the unserved Huawei push SDK (com.huawei.hms.support.api.push): only the members
 * this app calls. The app's receiver extends this and is declared in the manifest with an intent
 * filter for ACTION_REGISTRATION and ACTION_RECEIVE. onReceive hands the token of a registration
 * broadcast (only HMSAgent.Push.getToken sends one) to onToken, and the bytes of a push message
 * broadcast (EXTRA_MSG_DATA, as the push service delivers one) to onPushMsg; onPushState is an
 * overridable no-op.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;

public class PushReceiver extends BroadcastReceiver {

    /** The action of the token broadcasts sent to the app's receiver. */
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    /** The action of the push message broadcasts, whose payload bytes are EXTRA_MSG_DATA. */
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String EXTRA_MSG_DATA = "msg_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] token = intent.getByteArrayExtra(EXTRA_DEVICE_TOKEN);
        if (ACTION_REGISTRATION.equals(intent.getAction()) && token != null) {
            onToken(context, new String(token, Charset.forName("UTF-8")));
        }
        byte[] msg = intent.getByteArrayExtra(EXTRA_MSG_DATA);
        if (ACTION_RECEIVE.equals(intent.getAction()) && msg != null) {
            Bundle extras = intent.getExtras();
            onPushMsg(context, msg, extras == null ? new Bundle() : extras);
        }
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
