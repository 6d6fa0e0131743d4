/*
 * Stand-in for the unserved QQ open SDK (com.tencent.tauth): only the members this app calls. The
 * outcome of a Tencent call.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
