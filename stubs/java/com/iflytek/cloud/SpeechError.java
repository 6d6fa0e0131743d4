/*
 * Stand-in for the unserved iFlytek MSC speech SDK (com.iflytek.cloud): only the members this app
 * calls. An error of a session: code and description.
 */
package com.iflytek.cloud;

public class SpeechError {

    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
