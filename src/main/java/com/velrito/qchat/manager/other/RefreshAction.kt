package com.velrito.qchat.manager.other

/**
 * What happened to the object a refresh notice is about; RefreshCenter maps it to a notice type.
 */
enum class RefreshAction {
    INSERT,
    UPDATE,
    DELETE
}
