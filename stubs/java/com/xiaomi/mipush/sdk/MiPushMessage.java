/*
 * Stand-in for the unserved Xiaomi MiPush SDK (com.xiaomi.mipush.sdk): only the members this app
 * calls. A push message: its content.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
