/*
 * Holds one shared element's from, to and current rects in window pixels, keyed by a string, and
 * can be passed in a Parcel. createSharedElementModel builds a model from a live view, using its
 * rect as both the from and the current rect. setDataForOutSharedElement later rewrites the from
 * rects of a list, either from one passed model or by a computed placement. The to rect and the
 * view are not parceled, so after unparceling they are 0 and null until set again.
 */
package com.velrito.qchat.common.widget.sharedelement

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import com.velrito.qchat.common.util.DeviceUtils

/**
 * 共享元素的动画属性
 */
class SharedElementModel() : Parcelable {
    var view: View? = null
    var key: String = ""

    /**
     * 起始位置与最终位置  开始位置 left top width height
     */
    var fromLeft: Int = 0
    var fromTop: Int = 0
    var fromWidth: Int = 0
    var fromHeight: Int = 0

    /**
     * 起始位置与最终位置  最终位置 left top  width height
     */
    var toLeft: Int = 0
    var toTop: Int = 0
    var toWidth: Int = 0
    var toHeight: Int = 0

    /**
     * 起始位置与最终位置  当前位置 left top  width height
     */
    var left: Int = 0
    var top: Int = 0
    var width: Int = 0
    var height: Int = 0

    /**
     * Reads must keep the same order and types as writeToParcel, or every field after the first
     * mismatch gets the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        fromLeft = parcel.readInt()
        fromTop = parcel.readInt()
        fromWidth = parcel.readInt()
        fromHeight = parcel.readInt()
        left = parcel.readInt()
        top = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        key = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fromLeft)
        parcel.writeInt(fromTop)
        parcel.writeInt(fromWidth)
        parcel.writeInt(fromHeight)
        parcel.writeInt(left)
        parcel.writeInt(top)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(key)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the name the Parcelable machinery looks up; as a companion object it is reached
     * as a static field.
     */
    companion object CREATOR : Parcelable.Creator<SharedElementModel> {
        override fun createFromParcel(parcel: Parcel): SharedElementModel {
            return SharedElementModel(parcel)
        }

        override fun newArray(size: Int): Array<SharedElementModel?> {
            return arrayOfNulls(size)
        }
        /**
         * The from rect is the view's window position and current size; the to rect starts at 0,0
         * with the DeviceUtils width and height until the layout records its real target.
         */
        fun createSharedElementModel(view: View, key: String): SharedElementModel {
            val pos = IntArray(2)
            val sharedElementModel = SharedElementModel()
            view.getLocationInWindow(pos)
            sharedElementModel.fromLeft = pos[0]
            sharedElementModel.fromTop = pos[1]
            sharedElementModel.fromWidth = view.width
            sharedElementModel.fromHeight = view.height

            sharedElementModel.left = sharedElementModel.fromLeft
            sharedElementModel.top = sharedElementModel.fromTop
            sharedElementModel.width = sharedElementModel.fromWidth
            sharedElementModel.height = sharedElementModel.fromHeight
            sharedElementModel.key = key

            sharedElementModel.toLeft = 0
            sharedElementModel.toTop = 0
            sharedElementModel.toWidth = DeviceUtils.getWidth()
            sharedElementModel.toHeight = DeviceUtils.getHeight()
            return sharedElementModel
        }

        /**
         * 消失的时候：传入了元素则把它的起始位置和大小写到同key的元素上；没传入则按类型给所有元素计算一个起始位置和大小
         */
        fun setDataForOutSharedElement(sharedElement: SharedElementModel?, sharedElementModels: ArrayList<SharedElementModel>, outSharedElementTypeWhenNoSet: OutSharedElementTypeWhenNoSet = OutSharedElementTypeWhenNoSet.Central) {
            // Only the first model with the same key is changed, and only its from rect; when no
            // key matches, nothing changes.
            if (sharedElement != null) {
                for (item in sharedElementModels) {
                    if (TextUtils.equals(item.key, sharedElement.key)) {
                        item.fromHeight = sharedElement.fromHeight
                        item.fromWidth = sharedElement.fromWidth
                        item.fromTop = sharedElement.fromTop
                        item.fromLeft = sharedElement.fromLeft
                        break
                    }
                }
            } else {
                for (item in sharedElementModels) {
                    //如果没对上 动态求一个值
                    item.fromHeight = item.toHeight / 4
                    item.fromWidth = item.toWidth / 4
                    when (outSharedElementTypeWhenNoSet) {
                        OutSharedElementTypeWhenNoSet.Top -> item.fromTop = 0
                        OutSharedElementTypeWhenNoSet.Central -> item.fromTop = (item.toHeight * 3) / 8
                        OutSharedElementTypeWhenNoSet.Bottom -> item.fromTop = (item.toHeight - (item.toHeight / 4))
                    }
                    item.fromLeft = (item.toWidth * 3) / 8
                }
            }
        }
    }


    /**
     * Picks the vertical place of a computed from rect when no element is passed.
     */
    enum class OutSharedElementTypeWhenNoSet {
        Top, Central, Bottom
    }
}
