/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * Text to share: the app sets text.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
