/*
 * Predicate that is true when modelDic maps the circle's id to a non-null CircleModel.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleModel

/**
 * sync时使用: 判断圈子的id是否存在于modelDic中
 */
class ModelIdFilter(private val modelDic: HashMap<String, CircleModel>) : (CircleModel) -> Boolean {
    override fun invoke(it: CircleModel): Boolean {
        return modelDic[it.id] != null
    }
}
