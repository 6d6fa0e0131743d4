/*
 * Sends a text message to the robot endpoint on behalf of the current account through
 * ApiHelper.request, then parses the reply text with GsonParser.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.network.http.request.SendRobotMessageParameter
import com.velrito.qchat.network.http.response.SendRobotMessageResultModel
import io.reactivex.disposables.Disposable

fun ApiHelper.sendMessageToRobot(msg: String, completion: (Boolean, SendRobotMessageResultModel?, String?) -> Unit): Disposable {
    // With no current account, or no phone on it, the sender is sent as "default".
    val me = accountManager.currentAccount?.phone ?: "default"
    val parameter = SendRobotMessageParameter(me, msg)
    return this.request(this.service.sendMessageToRobot(parameter)) { resultText, errText ->
        if (null != resultText) {
            val resultModel = GsonParser.fromJson(resultText, SendRobotMessageResultModel::class.java)
            completion(true, resultModel, null)
        } else {
            completion(false, null, errText)
        }
    }
}
