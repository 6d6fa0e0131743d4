/*
 * Stand-in for the unserved Tencent Xinge push SDK (com.tencent.android.tpush): only the members
 * this app calls. There is no push service: registerPush makes a token (a random UUID) and hands it
 * to the callback's onSuccess on the main thread, as a successful registration does.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final String token = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token, 0));
    }
}
