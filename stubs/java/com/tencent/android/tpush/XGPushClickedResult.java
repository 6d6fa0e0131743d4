/*
 * Stand-in for the unserved Tencent Xinge push SDK (com.tencent.android.tpush): only the members
 * this app calls. A clicked notification: its content.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final String content;

    XGPushClickedResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
