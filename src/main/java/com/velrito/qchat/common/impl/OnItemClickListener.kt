/*
 * Base class for list item callbacks with do-nothing defaults, so subclasses override only the
 * events they need.
 */
package com.velrito.qchat.common.impl

import android.view.View

abstract class OnItemClickListener {
    open fun onClick(view: View, position: Int) {}
    /**
     * Returning false leaves the long click unconsumed.
     */
    open fun onLongClick(view: View, position: Int): Boolean = false
}
