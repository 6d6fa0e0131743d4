/*
 * Stand-in for the unserved iFlytek MSC speech SDK (com.iflytek.cloud): only the members this app
 * calls. Told once whether the recognizer is ready.
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
