/*
 * Stand-in for the unserved OPPO push SDK (com.coloros.mcssdk): only the members this app calls.
 * The results of PushManager calls; the app only registers.
 */
package com.coloros.mcssdk.callback;

public interface PushCallback {

    void onRegister(int code, String registerId);
}
