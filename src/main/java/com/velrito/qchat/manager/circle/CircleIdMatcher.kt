/*
 * Predicate that accepts a circle only when its id equals the captured circle's id.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleModel

internal class CircleIdMatcher(private val circle: CircleModel) : (CircleModel) -> Boolean {
    override fun invoke(it: CircleModel): Boolean {
        return it.id == circle.id
    }
}
