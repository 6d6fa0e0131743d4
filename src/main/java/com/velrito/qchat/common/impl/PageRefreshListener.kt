/*
 * Contract for a paged list screen. The implementer supplies the list, header and footer views and
 * a count, loads data asynchronously from the service through a completion callback, and loads
 * data synchronously from the database.
 */
package com.velrito.qchat.common.impl

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

interface PageRefreshListener {
    var count: Int
    var target: RecyclerView
    var header: ViewGroup
    var footer: ViewGroup

    fun loadDataFromService(parameter: (Long, Boolean, Int) -> Unit, completion: (Boolean, List<Any>) -> Unit)

    fun loadDataFromDatabase(parameter: (Long, Boolean, Int) -> Unit): List<Any>
}
