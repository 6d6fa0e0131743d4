package com.velrito.qchat.common.base

import android.support.v4.app.Fragment

/**
 * Fragment that reports when it becomes visible to the user and when it stops being visible,
 * whether that comes from a ViewPager (setUserVisibleHint), show/hide (onHiddenChanged) or the
 * fragment resuming and pausing. Each change is reported once, and only while the view exists.
 */
abstract class LazyFragment : Fragment() {

    private var visibleToUser = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before onResume the hint is only stored; onResume reads it back.
        if (isResumed) {
            dispatchVisible(isVisibleToUser && !isHidden)
        }
    }

    override fun onResume() {
        super.onResume()
        dispatchVisible(userVisibleHint && !isHidden)
    }

    override fun onPause() {
        super.onPause()
        dispatchVisible(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) {
            dispatchVisible(!hidden && userVisibleHint)
        }
    }

    private fun dispatchVisible(visible: Boolean) {
        if (visible == visibleToUser || view == null) {
            return
        }
        visibleToUser = visible
        if (visible) {
            onVisible()
        } else {
            onInvisible()
        }
    }

    protected abstract fun onVisible()

    protected abstract fun onInvisible()
}
