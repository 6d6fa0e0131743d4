/*
 * Stand-in for the unserved Tencent Xinge push SDK (com.tencent.android.tpush): only the members
 * this app calls. The app's push receiver extends this and is declared in the manifest with an
 * intent filter for ACTION_FEEDBACK. onReceive hands a clicked notification (EXTRA_CONTENT: its
 * content, as the Xinge service delivers one) to onNotifactionClickedResult; the other callbacks
 * are not called, as registration reports to XGIOperateCallback.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    /** The content of a clicked notification. */
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (ACTION_FEEDBACK.equals(intent.getAction()) && content != null) {
            onNotifactionClickedResult(context, new XGPushClickedResult(content));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
