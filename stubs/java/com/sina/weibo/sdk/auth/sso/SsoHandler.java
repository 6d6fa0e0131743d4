/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * The app only constructs it; no sign-in is started.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }
}
