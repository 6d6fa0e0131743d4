/*
 * Stand-in for the unserved vivo push SDK (com.vivo.push): only the members this app calls. A
 * notification message: its content.
 */
package com.vivo.push.model;

public class UPSNotificationMessage {

    private final String content;

    public UPSNotificationMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
