package com.velrito.qchat.manager.account

/**
 * The result map of Alipay's AuthTask.authV2: resultStatus ("9000" = done), result (a query
 * string such as success=true&auth_code=...&result_code=200) and memo. authCode and resultCode are
 * read out of result; with removeBrackets their surrounding quotes are dropped.
 */
class AlipayAuthResult(rawResult: Map<String, String>?, removeBrackets: Boolean) {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null
    var resultCode: String? = null
    var authCode: String? = null

    init {
        if (rawResult != null) {
            resultStatus = rawResult["resultStatus"]
            result = rawResult["result"]
            memo = rawResult["memo"]
        }
        result?.split("&")?.forEach { pair ->
            val index = pair.indexOf("=")
            if (index > 0) {
                val value = pair.substring(index + 1).let { if (removeBrackets) it.removeSurrounding("\"") else it }
                when (pair.substring(0, index)) {
                    "result_code" -> resultCode = value
                    "auth_code" -> authCode = value
                }
            }
        }
    }
}
