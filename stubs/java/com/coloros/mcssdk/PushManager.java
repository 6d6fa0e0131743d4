/*
 * Stand-in for the unserved OPPO push SDK (com.coloros.mcssdk): only the members this app calls.
 * There is no push service: push counts as supported, and register makes a registration id (a
 * random UUID) and hands it to the callback's onRegister with code 0 on the main thread, as a
 * successful registration does.
 */
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        final String registerId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(0, registerId));
    }
}
