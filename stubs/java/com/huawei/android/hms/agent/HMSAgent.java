/*
 * Stand-in for the unserved Huawei HMSAgent (the Huawei Mobile Services push helper,
 * com.huawei.android.hms.agent): only the members this app calls. There is no Huawei Mobile
 * Services: connect reports success (0) on the main thread, and Push.getToken reports success to
 * its handler and then, as the real service does, delivers a token it makes (a random UUID) to the
 * app's PushReceiver in a broadcast (action PushReceiver.ACTION_REGISTRATION, limited to the app's
 * package).
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.Charset;
import java.util.UUID;

public class HMSAgent {

    private static final int SUCCESS = 0;
    /** Reported by Push.getToken when init was not called first. */
    private static final int NOT_INITIALIZED = -1;

    private static Application application;

    /** Keeps the application, which Push.getToken sends the token through. */
    public static void init(Application app) {
        application = app;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> handler.onConnect(SUCCESS));
    }

    public static class Push {

        public static void getToken(final GetTokenHandler handler) {
            final Application app = application;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (app == null) {
                    handler.onResult(NOT_INITIALIZED);
                    return;
                }
                handler.onResult(SUCCESS);
                Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
                intent.setPackage(app.getPackageName());
                intent.putExtra(PushReceiver.EXTRA_DEVICE_TOKEN,
                        UUID.randomUUID().toString().getBytes(Charset.forName("UTF-8")));
                app.sendBroadcast(intent);
            });
        }
    }
}
