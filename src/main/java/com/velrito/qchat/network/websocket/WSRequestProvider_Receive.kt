/*
 * Fetches pending packages for this provider's id and hands them to the completion grouped by
 * their integer "intent" field.
 */
package com.velrito.qchat.network.websocket

import com.google.gson.JsonParser
import com.velrito.qchat.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.receivePackages(completion: ((List<WSIntentPackage>) -> Unit)) {
    val request = WSRequestFactory.createRequestForReceive(this.id)
    this.send(request) {
        // Group the received packages by their "intent" value
        val map = HashMap<Int, WSIntentPackage>()
        // A null data list gives an empty result. For entries with intents 3, 3 and 5, two groups
        // come out, and the intent-3 group holds two objects in arrival order.
        it.data?.forEach { packString ->
            try {
                // An entry that is not a JSON object or has no numeric "intent" is printed and
                // skipped, and the remaining entries are still grouped.
                val pack = JsonParser().parse(packString).asJsonObject
                val intent = pack.get("intent").asInt
                val exist = map[intent]
                if (exist != null) {
                    exist.pkg.add(pack)
                    map[intent] = exist
                } else {
                    val pkg = WSIntentPackage()
                    pkg.intent = intent
                    pkg.pkg.add(pack)
                    map[intent] = pkg
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Group order follows HashMap iteration, not the order in which the intents arrived.
        completion(map.values.toMutableList())
    }
}
