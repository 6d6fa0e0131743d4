/*
 * Stand-in for the unserved OPPO push SDK (com.coloros.mcssdk): only the members this app calls. A
 * PushCallback whose methods do nothing, to override as needed.
 */
package com.coloros.mcssdk.callback;

public class PushAdapter implements PushCallback {

    @Override
    public void onRegister(int code, String registerId) {
    }
}
