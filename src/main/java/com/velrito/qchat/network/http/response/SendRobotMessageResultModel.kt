/*
 * Gson-mapped assistant reply: a list of results, each with a nested text value.
 */
package com.velrito.qchat.network.http.response

/**
 * 调用智能助手，成功后返回的类
 */
class SendRobotMessageResultModel {
    var results: List<RobotResult>? = null
    /**
     * Derived as the first result's values.text, or null when any step is missing.
     */
    var text: String? = null
        get() = results?.firstOrNull()?.values?.text

    class RobotResult {
        var groupType: Int? = null
        var resultType: String? = null
        var values: RobotValuesResult? = null
    }

    class RobotValuesResult {
        var text: String? = null
    }
}
