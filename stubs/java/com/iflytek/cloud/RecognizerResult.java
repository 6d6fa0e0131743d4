/*
 * Stand-in for the unserved iFlytek MSC speech SDK (com.iflytek.cloud): only the members this app
 * calls. One result of a session: its JSON text.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
