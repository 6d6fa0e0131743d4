/*
 * Connects shared-element transitions to hooks that subclasses can override. onActivityReenter
 * stores the extras of the returning Intent. The exit callback registered by
 * setExitSharedElementCallback then passes them once to onMapExitSharedElements and drops them, so
 * mappings from an ordinary exit are left untouched. The enter callback forwards every mapping to
 * onMapEnterSharedElements.
 */
package com.velrito.qchat.common.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.SharedElementCallback
import android.view.View

abstract class SharedElementActivity : BaseActivity() {
    private var mReenterState: Bundle? = null

    protected fun setExitSharedElementCallback(activity: Activity) {
        ActivityCompat.setExitSharedElementCallback(activity, object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>?, sharedElements: Map<String, View>?) {
                if (mReenterState != null) {
                    onMapExitSharedElements(names, sharedElements, mReenterState!!)
                    // Cleared after one use, so later exit transitions without a reenter do not
                    // reuse stale extras.
                    mReenterState = null
                }
            }
        })
    }

    protected open fun onMapExitSharedElements(names: List<String>?, sharedElements: Map<String, View>?, mReenterState: Bundle) {
    }

    protected fun setEnterSharedElementCallback() {
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>?, sharedElements: Map<String, View>?) {
                onMapEnterSharedElements(names, sharedElements)
            }
        })
    }

    protected open fun onMapEnterSharedElements(names: List<String>?, sharedElements: Map<String, View>?) {

    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // Kept until the next exit-callback mapping consumes it.
        mReenterState = Bundle(data.extras)
    }
}
