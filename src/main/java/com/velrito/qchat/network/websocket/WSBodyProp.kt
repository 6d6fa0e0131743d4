/*
 * Header of a websocket message. The no-argument constructor sets the id to "error" and leaves
 * sender and receivers empty.
 */
package com.velrito.qchat.network.websocket

class WSBodyProp(
    val id: String,
    val type: Int = 0,
    val sender: String,
    val receivers: List<String>
)
{
    constructor(): this("error", 0,"", ArrayList())
}
