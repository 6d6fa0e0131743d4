/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * The app only declares a field of this listener type.
 */
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
}
