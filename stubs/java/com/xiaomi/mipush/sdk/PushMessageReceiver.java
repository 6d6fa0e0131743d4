/*
 * Stand-in for the unserved Xiaomi MiPush SDK (com.xiaomi.mipush.sdk): only the members this app
 * calls. The app's receiver extends this and is declared in the manifest with an intent filter for
 * ACTION_RECEIVE_MESSAGE. onReceive hands a command message (only MiPushClient.registerPush sends
 * one) to onReceiveRegisterResult when it is a "register" command, then to onCommandResult, and a
 * pass-through message (EXTRA_MESSAGE: its content, as the MiPush service delivers one) to
 * onReceivePassThroughMessage. The other methods are overridable no-ops.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** The action of the broadcasts this stand-in sends to the app's receiver. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_RESULT_CODE = "result_code";
    static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
    /** The content of a pass-through message. */
    public static final String EXTRA_MESSAGE = "key_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            MiPushCommandMessage message = new MiPushCommandMessage(command,
                    intent.getLongExtra(EXTRA_RESULT_CODE, -1L),
                    intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS));
            if (MiPushCommandMessage.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        }
        String content = intent.getStringExtra(EXTRA_MESSAGE);
        if (content != null) {
            onReceivePassThroughMessage(context, new MiPushMessage(content));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
