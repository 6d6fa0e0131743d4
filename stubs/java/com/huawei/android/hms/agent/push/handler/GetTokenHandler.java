/*
 * Stand-in for the unserved Huawei HMSAgent (com.huawei.android.hms.agent): only the members this
 * app calls. The result of HMSAgent.Push.getToken; 0 is success. The token itself arrives at the
 * app's PushReceiver.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {

    void onResult(int rtnCode);
}
