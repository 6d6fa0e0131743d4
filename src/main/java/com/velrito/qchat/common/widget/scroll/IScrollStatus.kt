/*
 * Drag states shared by the header, the footer and MyChildScroll: None, PULL, Show, Finish.
 */
package com.velrito.qchat.common.widget.scroll

enum class IScrollStatus {
    None, PULL,  Show,Finish
}
