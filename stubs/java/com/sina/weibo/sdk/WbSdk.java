/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * There is no Weibo service, so install has nothing to set up.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    public static void install(Context context, AuthInfo info) {
    }
}
