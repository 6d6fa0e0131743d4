/*
 * Stand-in for the unserved Xiaomi MiPush SDK (com.xiaomi.mipush.sdk): only the members this app
 * calls. There is no push service: registerPush makes a registration id (a random UUID) and
 * broadcasts a successful "register" command to the app's PushMessageReceiver (action
 * PushMessageReceiver.ACTION_RECEIVE_MESSAGE, limited to the app's package), where it arrives
 * through onReceiveRegisterResult as a real registration does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(UUID.randomUUID().toString());
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, MiPushCommandMessage.COMMAND_REGISTER);
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
        intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, arguments);
        context.sendBroadcast(intent);
    }
}
