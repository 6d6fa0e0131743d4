/*
 * Lists the image effects offered to the user, each pairing a display label from toString with a
 * GPUImage filter built by getFilter.
 */
package com.velrito.qchat.voiceimg

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter

enum class ImageFilterType {
    NONE {
        override fun toString(): String {
            return "原图"
        }

        // A plain GPUImageFilter draws the image unchanged.
        override fun getFilter(): GPUImageFilter {
            return GPUImageFilter()
        }
    },
    FISH_EYE {
        override fun toString(): String {
            return "凸透镜"
        }

        // Each call returns a new filter with library default settings, so callers may adjust it
        // without affecting others.
        override fun getFilter(): GPUImageBulgeDistortionFilter {
            return GPUImageBulgeDistortionFilter()
        }
    },
    PAINT {
        override fun toString(): String {
            return "油画"
        }

        override fun getFilter(): GPUImageToonFilter {
            return GPUImageToonFilter()
        }
    },
    SKETCH {
        override fun toString(): String {
            return "素描"
        }

        override fun getFilter(): GPUImageSketchFilter {
            return GPUImageSketchFilter()
        }
    }, PAINT1 {
        override fun toString(): String {
            return "油画1"
        }

        override fun getFilter(): GPUImageToonFilter {
            return GPUImageToonFilter()
        }
    },
    SKETCH1 {
        override fun toString(): String {
            return "素描1"
        }

        override fun getFilter(): GPUImageSketchFilter {
            return GPUImageSketchFilter()
        }
    }, PAINT2 {
        override fun toString(): String {
            return "油画2"
        }

        override fun getFilter(): GPUImageToonFilter {
            return GPUImageToonFilter()
        }
    },
    SKETCH2 {
        override fun toString(): String {
            return "素描2"
        }

        override fun getFilter(): GPUImageSketchFilter {
            return GPUImageSketchFilter()
        }
    };


    /**
     * Constants override this with a narrower return type, still usable wherever a GPUImageFilter
     * is expected.
     */
    abstract fun getFilter(): GPUImageFilter
}
