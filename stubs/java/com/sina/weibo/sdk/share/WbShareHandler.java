/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * The result comes back the way the SDK returns it, as a new Intent to the sharing activity
 * (onNewIntent, then doResultIntent). With the Weibo app (com.sina.weibo) not installed, or when it
 * cannot be started, shareMessage sends that activity a failure result at once. With Weibo
 * installed, it hands the text and link of the message to Weibo as a plain-text ACTION_SEND and
 * sends a success result when the user is back in the sharing activity.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String EXTRA_RESULT = "com.sina.weibo.sdk.share.RESULT";
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_FAIL = 2;

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /** Nothing to register without a Weibo service. */
    public void registerApp() {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            sendResult(RESULT_FAIL);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setPackage(WEIBO_PACKAGE);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText(message));
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            sendResult(RESULT_FAIL);
            return;
        }
        sendResultOnReturn(RESULT_SUCCESS);
    }

    /** Calls the callback that matches the result in intent; an intent with none calls nothing. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || !intent.hasExtra(EXTRA_RESULT)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_RESULT, RESULT_FAIL)) {
            case RESULT_SUCCESS:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }

    /** The message's text, then the page title and link, one a line, skipping empty ones. */
    private static String shareText(WeiboMultiMessage message) {
        StringBuilder text = new StringBuilder();
        if (message.textObject != null) {
            append(text, message.textObject.text);
        }
        if (message.mediaObject instanceof WebpageObject) {
            append(text, message.mediaObject.title);
            append(text, message.mediaObject.actionUrl);
        }
        return text.toString();
    }

    private static void append(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
    }

    /**
     * Sends the result to the sharing activity as a new Intent (single top, so it arrives in
     * onNewIntent), after the current main-thread work such as its onCreate.
     */
    private void sendResult(int result) {
        final Intent intent = new Intent();
        intent.setComponent(activity.getComponentName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_RESULT, result);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing()) {
                activity.startActivity(intent);
            }
        });
    }

    /** Sends the result once the sharing activity, having been stopped, is resumed again. */
    private void sendResultOnReturn(final int result) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean left;

            @Override
            public void onActivityStopped(Activity stopped) {
                if (stopped == activity) left = true;
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity && left) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    sendResult(result);
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }
        });
    }
}
