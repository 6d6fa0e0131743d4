/*
 * Stand-in for the unserved Weibo SDK 4.x (com.sina.weibo.sdk): only the members this app calls.
 * The fields common to shared media objects that the app sets.
 */
package com.sina.weibo.sdk.api;

public class BaseMediaObject {

    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
}
