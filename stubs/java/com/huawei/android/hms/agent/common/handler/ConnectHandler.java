/*
 * Stand-in for the unserved Huawei HMSAgent (com.huawei.android.hms.agent): only the members this
 * app calls. The result of HMSAgent.connect; 0 is success.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {

    void onConnect(int rst);
}
