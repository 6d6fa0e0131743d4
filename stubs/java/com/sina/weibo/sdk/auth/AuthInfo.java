/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * The app's key, redirect address and scope; nothing is authorised with them.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
