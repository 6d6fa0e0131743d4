/*
 * Pairs a WSBodyProp header with optional content of type T. The no-argument constructor uses the
 * "error" header and null content.
 */
package com.velrito.qchat.network.websocket

class WSMessageBody<T>(
    private var prop: WSBodyProp,
    private var content : T?
)
{
    constructor(): this(WSBodyProp(), null)
}
