/*
 * Stand-in for the unserved QQ open SDK (com.tencent.tauth, com.tencent.connect): only the members
 * this app calls. shareToQQ hands the share to the QQ app (package com.tencent.mobileqq) as a
 * plain-text ACTION_SEND (title, summary and the link or image address) and reports onComplete once
 * QQ's activity starts. With QQ not installed, or when it cannot be started, it reports onError
 * with a UiError that says so.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private Tencent() {
    }

    /** The app id is not used: nothing is registered with QQ. */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError("未安装手机QQ"));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setPackage(QQ_PACKAGE);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText(params));
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError("手机QQ无法打开分享"));
            return;
        }
        listener.onComplete(null);
    }

    /** The title, summary, link and image address of the share, one a line, skipping empty ones. */
    private static String shareText(Bundle params) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{QQShare.SHARE_TO_QQ_TITLE, QQShare.SHARE_TO_QQ_SUMMARY,
                QQShare.SHARE_TO_QQ_TARGET_URL, QQShare.SHARE_TO_QQ_IMAGE_URL}) {
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                if (text.length() > 0) text.append('\n');
                text.append(value);
            }
        }
        return text.toString();
    }
}
