/*
 * Keeps a RecyclerView adapter's items in one list, changing it inside a lock and then sending the
 * matching change notification after the lock is released. Each mutator reads any index it needs
 * inside the same lock as its change, so the position it notifies matches the list at that moment.
 * Item ids come from each item's hashCode, and stable ids are switched on when the adapter is
 * constructed.
 */
package com.velrito.qchat.common.base

import android.support.v7.widget.RecyclerView

abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder>() : RecyclerView.Adapter<VH>() {
    init {
        setHasStableIds(true)
    }

    private val lock = Any()
    private val mutableItems = arrayListOf<T>()

    val items: List<T>
        get() = mutableItems

    override fun getItemCount() = mutableItems.size

    override fun getItemId(position: Int): Long {
        // A null item gets id 0, and two items with equal hashCodes share an id.
        return (mutableItems[position]?.hashCode() ?: 0).toLong()
    }

    open fun add(item: T) {
        val index: Int
        synchronized(lock) {
            // The old size is the new item's position: with 3 items, the added one lands at index
            // 3.
            index = itemCount
            mutableItems.add(item)
        }
        notifyItemInserted(index)
    }

    open fun add(location: Int, item: T) {
        synchronized(lock) {
            mutableItems.add(location, item)
        }
        notifyItemInserted(location)
    }

    open fun addAll(collection: Collection<T>) {
        val index: Int
        synchronized(lock) {
            index = itemCount
            mutableItems.addAll(collection)
        }
        // With 4 items and 2 added, the notified range starts at 4 and covers 2 items.
        notifyItemRangeInserted(index, collection.size)
    }

    open fun addAll(location: Int, collection: Collection<T>) {
        synchronized(lock) {
            mutableItems.addAll(location, collection)
        }
        notifyItemRangeInserted(location, collection.size)
    }

    open operator fun set(index: Int, item: T) {
        synchronized(lock) {
            mutableItems[index] = item
        }
        notifyItemChanged(index)
    }

    open fun reset(collection: Collection<T>) {
        synchronized(lock) {
            mutableItems.clear()
            mutableItems.addAll(collection)
        }
        notifyDataSetChanged()
    }

    open fun remove(item: T) {
        val index: Int
        synchronized(lock) {
            // When the item is absent the index is -1, nothing is removed, and no removal is
            // notified.
            index = mutableItems.indexOf(item)
            mutableItems.remove(item)
        }
        if (index >= 0) notifyItemRemoved(index)
    }

    open fun remove(location: Int) {
        synchronized(lock) {
            mutableItems.removeAt(location)
        }
        notifyItemRemoved(location)
    }

    open fun clear() {
        val size: Int
        synchronized(lock) {
            // Read before clearing, because itemCount reads the list size and would be 0
            // afterwards.
            size = itemCount
            mutableItems.clear()
        }
        notifyItemRangeRemoved(0, size)
    }

    open fun getItem(location: Int): T {
        return mutableItems[location]
    }
}
