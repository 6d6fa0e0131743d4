/*
 * Stand-in for the unserved QQ open SDK (com.tencent.tauth): only the members this app calls. What
 * went wrong: the app reads errorMessage.
 */
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
