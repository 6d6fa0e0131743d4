/*
 * Predicate matching comments whose id equals the captured comment's id; removeAll uses it to drop
 * that comment.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.MomentCommentModel

internal class CommentIdMatcher(private val comment: MomentCommentModel) : (MomentCommentModel) -> Boolean {
    override fun invoke(it: MomentCommentModel): Boolean {
        return it.id == comment.id
    }
}
