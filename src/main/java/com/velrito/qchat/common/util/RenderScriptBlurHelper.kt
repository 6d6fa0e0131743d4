/*
 * Blurs an Android bitmap in plain Kotlin. The image is first downscaled and its pixels are read
 * into an int array. A separable blur then runs a horizontal pass into per-channel arrays,
 * followed by a vertical pass back into the pixel array. Each output channel is a weighted average
 * over 2*radius+1 neighbours, with weights rising linearly from 1 at the window edges to radius+1
 * at the centre. The weights are kept as running sums, so each step costs constant work whatever
 * the radius. Both doBlur overloads hold the same algorithm and differ only in how the downscale
 * factor is chosen. Alpha is carried over from the scaled image; only RGB is blurred.
 */
package com.velrito.qchat.common.util

import android.graphics.Bitmap

class RenderScriptBlurHelper {
    companion object {
        private val TAG = RenderScriptBlurHelper::class.java.simpleName

        /**
         * Returns the scaled and blurred bitmap, or null when radius is below 1. The scaled factor
         * multiplies both sides, so 0.5 on a 400x300 bitmap blurs a 200x150 image, and it must
         * leave each side at least one pixel for createScaledBitmap to accept it.
         */
        fun doBlur(
            b: Bitmap,
            radius: Int,
            canReuseInBitmap: Boolean,
            scaled: Float
        ): Bitmap? {

            val width =
                Math.round(b.width * scaled)
            val height =
                Math.round(b.height * scaled)

            // With filter false the downscale does not interpolate between source pixels; the blur
            // that follows smooths the result.
            var inputBitmap = Bitmap.createScaledBitmap(b, width, height, false)
            // When canReuseInBitmap is true, setPixels at the end writes straight into the bitmap
            // returned by createScaledBitmap, so that bitmap must be mutable.
            if (!canReuseInBitmap) {
                //如果不是在原bitmap上修改 则copy一份再修改
                inputBitmap = inputBitmap.copy(inputBitmap.config, true)
            }

            // A radius of 0 or less returns null instead of the unblurred image.
            if (radius < 1) {
                return null
            }

            var w = inputBitmap.width
            var h = inputBitmap.height

            // pix holds ARGB ints row by row with stride w, so pixel (x, y) is pix[y * w + x]. It
            // is the horizontal pass's input and the vertical pass's output.
            val pix = IntArray(w * h)
            inputBitmap.getPixels(pix, 0, w, 0, 0, w, h)

            val wm = w - 1
            val hm = h - 1
            val wh = w * h
            // div is the window length; radius 2 gives div 5, covering offsets -2..2.
            val div = radius + radius + 1

            val r = IntArray(wh)
            val g = IntArray(wh)
            // From here on b names the blue channel array and shadows the Bitmap parameter. r, g
            // and b receive the horizontal pass results as 0-255 values at the same index as pix.
            val b = IntArray(wh)
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var yp: Int
            var yi: Int
            var yw: Int
            // vmin caches clamped neighbour positions: column indices in the horizontal pass, and
            // row offsets times w in the vertical pass, so it needs max(w, h) slots.
            val vmin = IntArray(Math.max(w, h))

            // divsum is radius + 1, and divsum squared is the sum of the weights; for radius 2
            // that is 1+2+3+2+1 = 9.
            val divsum = div + 1 shr 1
            // dv replaces a division per channel with a lookup. The largest weighted sum is 255 *
            // divsum², so 256 * divsum² entries suffice; for radius 2 a flat channel of 200 sums
            // to 1800 and dv[1800] = 200. The table grows with the square of the radius.
            val dv = IntArray(256 * divsum * divsum)
            for (m in dv.indices) {
                dv[m] = m / (divsum * divsum)
            }

            var stackstart: Int
            var stackpointer: Int
            var stackIn: IntArray
            var rbs: Int

            // r1 is the centre weight; offset i gets weight r1 - |i|.
            val r1 = radius + 1

            var routsum: Int
            var goutsum: Int
            var boutsum: Int
            var rinsum: Int
            var ginsum: Int
            var binsum: Int

            // stack is a ring buffer of the div RGB triples currently in the window, indexed
            // modulo div, and it is reused by both passes and by every row and column.
            val stack = Array(div) { IntArray(3) }
            yw = 0
            yi = 0
            y = 0
            // Horizontal pass: for each row, reads pix and writes blurred channels into r, g and
            // b.
            while (y < h) {

                gsum = 0
                bsum = 0
                rbs = 0
                rinsum = 0
                ginsum = 0
                binsum = 0
                routsum = 0
                goutsum = 0
                boutsum = 0
                rsum = 0
                // Primes the window for x = 0, clamping offsets below 0 and beyond wm so the edge
                // pixel repeats. With radius 1 and row 10, 20, 30, the window is 10, 10, 20 and
                // the weighted sum is 10 + 20 + 20 = 50, giving dv[50] = 12.
                i = -radius
                x = i
                while (x <= radius) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    stackpointer = i + radius
                    stack[stackpointer][0] = p and 0xff0000 shr 16
                    stack[stackpointer][1] = p and 0x00ff00 shr 8
                    stack[stackpointer][2] = p and 0x0000ff

                    rbs = r1 - Math.abs(i)
                    rsum += stack[stackpointer][0] * rbs
                    gsum += stack[stackpointer][1] * rbs
                    bsum += stack[stackpointer][2] * rbs
                    // Pixels right of centre go into the in-sums, and the centre and left pixels
                    // go into the out-sums; the out-sums are what the weighted sum loses when the
                    // window moves one step right.
                    if (i > 0) {
                        rinsum += stack[stackpointer][0]
                        ginsum += stack[stackpointer][1]
                        binsum += stack[stackpointer][2]
                    } else {
                        routsum += stack[stackpointer][0]
                        goutsum += stack[stackpointer][1]
                        boutsum += stack[stackpointer][2]
                    }
                    x++
                    i++
                }
                // stackpointer marks the slot of the centre pixel, and priming put offset 0 at
                // index radius.
                stackpointer = radius

                x = 0
                while (x < w) {

                    // Outputs are written before the sums advance, so each x uses the window
                    // centred on it.
                    r[yi] = dv[rsum]
                    g[yi] = dv[gsum]
                    b[yi] = dv[bsum]

                    // Sliding step: subtracting the out-sum lowers every left-side weight by one.
                    // The oldest slot, stackpointer - radius modulo div (div is added to keep it
                    // non-negative), leaves the window and is refilled with the incoming pixel.
                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    stackIn = stack[stackstart % div]

                    routsum -= stackIn[0]
                    goutsum -= stackIn[1]
                    boutsum -= stackIn[2]

                    // vmin[x] depends only on x, so it is filled while processing row 0 and reused
                    // by later rows; the incoming pixel is x + radius + 1, clamped to the last
                    // column.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radius + 1, wm)
                    }
                    p = pix[yw + vmin[x]]

                    stackIn[0] = p and 0xff0000 shr 16
                    stackIn[1] = p and 0x00ff00 shr 8
                    stackIn[2] = p and 0x0000ff

                    rinsum += stackIn[0]
                    ginsum += stackIn[1]
                    binsum += stackIn[2]

                    // Adding the in-sum raises every right-side weight by one, including the new
                    // pixel at weight 1.
                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    //stackpointer自增 自到div最大值
                    stackpointer = ++stackpointer % div
                    // After advancing, the new centre slot moves from the in-side to the out-side
                    // totals, restoring the split for the next x.
                    stackIn = stack[stackpointer % div]

                    routsum += stackIn[0]
                    goutsum += stackIn[1]
                    boutsum += stackIn[2]

                    rinsum -= stackIn[0]
                    ginsum -= stackIn[1]
                    binsum -= stackIn[2]

                    yi++
                    x++
                }
                yw += w
                y++

            }
            x = 0
            // Vertical pass: runs once the horizontal pass has finished all rows, reading r, g and
            // b column by column and writing the final pixels into pix.
            while (x < w) {
                gsum = 0
                bsum = 0
                rbs = 0
                rsum = 0
                rinsum = 0
                ginsum = 0
                binsum = 0
                routsum = 0
                goutsum = 0
                boutsum = 0
                // yp walks row offsets starting at -radius * w, and Math.max(0, yp) clamps rows
                // above the top to row 0.
                yp = -radius * w
                i = -radius
                while (i <= radius) {
                    yi = Math.max(0, yp) + x

                    stackIn = stack[i + radius]

                    stackIn[0] = r[yi]
                    stackIn[1] = g[yi]
                    stackIn[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum += stackIn[0]
                        ginsum += stackIn[1]
                        binsum += stackIn[2]
                    } else {
                        routsum += stackIn[0]
                        goutsum += stackIn[1]
                        boutsum += stackIn[2]
                    }

                    // yp stops advancing once i reaches hm, so when radius is at least the image
                    // height, offsets past the last row reuse the last row.
                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                yi = x
                stackpointer = radius
                y = 0
                // yi steps by w down column x, starting at the top.
                while (y < h) {
                    // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                    pix[yi] =
                        0xff000000.toInt() and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                    // Same sliding update as the horizontal pass, with the window moving one row
                    // down.
                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    stackIn = stack[stackstart % div]

                    routsum -= stackIn[0]
                    goutsum -= stackIn[1]
                    boutsum -= stackIn[2]

                    // On the first column vmin is refilled with row offsets, overwriting the
                    // horizontal pass's column indices; y + r1 is the incoming row, clamped to hm.
                    if (x == 0) {
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    stackIn[0] = r[p]
                    stackIn[1] = g[p]
                    stackIn[2] = b[p]

                    rinsum += stackIn[0]
                    ginsum += stackIn[1]
                    binsum += stackIn[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = ++stackpointer % div
                    stackIn = stack[stackpointer]

                    routsum += stackIn[0]
                    goutsum += stackIn[1]
                    boutsum += stackIn[2]

                    rinsum -= stackIn[0]
                    ginsum -= stackIn[1]
                    binsum -= stackIn[2]

                    yi += w
                    y++
                }
                x++
            }
            // Pixels are written back only after both passes, when pix holds the blurred RGB with
            // the scaled image's alpha.
            inputBitmap.setPixels(pix, 0, w, 0, 0, w, h)
            return inputBitmap
        }

        /**
         * Same blur as the other overload with the scale fixed at 0.3, so a 1000x800 bitmap is
         * blurred at 300x240; returns null when radius is below 1.
         */
        fun doBlur(b: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap? {

            // Multiplying by the Double 0.3 makes Math.round return a Long, hence toInt; a side of
            // 1 pixel rounds to 0.
            val width =
                Math.round(b.width * 0.3).toInt()
            val height =
                Math.round(b.height * 0.3).toInt()

            var bitmap = Bitmap.createScaledBitmap(b, width, height, false)
            // Same copy rule as the scaled overload; without the copy, setPixels writes into the
            // bitmap createScaledBitmap returned.
            if (!canReuseInBitmap) {
                bitmap = bitmap.copy(bitmap.config, true)
            }

            if (radius < 1) {
                return null
            }

            var w = bitmap.width
            var h = bitmap.height

            val pix = IntArray(w * h)
            bitmap.getPixels(pix, 0, w, 0, 0, w, h)

            val wm = w - 1
            val hm = h - 1
            val wh = w * h
            val div = radius + radius + 1

            val r = IntArray(wh)
            val g = IntArray(wh)
            val b = IntArray(wh)
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var yp: Int
            var yi: Int
            var yw: Int
            val vmin = IntArray(Math.max(w, h))

            val divsum = div + 1 shr 1
            val dv = IntArray(256 * divsum * divsum)
            for (m in dv.indices) {
                dv[m] = m / (divsum * divsum)
            }

            var stackstart: Int
            var stackpointer: Int
            var stackIn: IntArray
            var rbs: Int

            val r1 = radius + 1

            var routsum: Int
            var goutsum: Int
            var boutsum: Int
            var rinsum: Int
            var ginsum: Int
            var binsum: Int

            val stack = Array(div) { IntArray(3) }
            yw = 0
            yi = 0
            y = 0
            // Horizontal pass, step for step the same as in the scaled overload.
            while (y < h) {

                gsum = 0
                bsum = 0
                rbs = 0
                rinsum = 0
                ginsum = 0
                binsum = 0
                routsum = 0
                goutsum = 0
                boutsum = 0
                rsum = 0
                i = -radius
                x = i
                while (x <= radius) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    stackpointer = i + radius
                    stack[stackpointer][0] = p and 0xff0000 shr 16
                    stack[stackpointer][1] = p and 0x00ff00 shr 8
                    stack[stackpointer][2] = p and 0x0000ff

                    rbs = r1 - Math.abs(i)
                    rsum += stack[stackpointer][0] * rbs
                    gsum += stack[stackpointer][1] * rbs
                    bsum += stack[stackpointer][2] * rbs
                    if (i > 0) {
                        rinsum += stack[stackpointer][0]
                        ginsum += stack[stackpointer][1]
                        binsum += stack[stackpointer][2]
                    } else {
                        routsum += stack[stackpointer][0]
                        goutsum += stack[stackpointer][1]
                        boutsum += stack[stackpointer][2]
                    }
                    x++
                    i++
                }
                stackpointer = radius

                x = 0
                while (x < w) {

                    r[yi] = dv[rsum]
                    g[yi] = dv[gsum]
                    b[yi] = dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    stackIn = stack[stackstart % div]

                    routsum -= stackIn[0]
                    goutsum -= stackIn[1]
                    boutsum -= stackIn[2]

                    if (y == 0) {
                        vmin[x] = Math.min(x + radius + 1, wm)
                    }
                    p = pix[yw + vmin[x]]

                    stackIn[0] = p and 0xff0000 shr 16
                    stackIn[1] = p and 0x00ff00 shr 8
                    stackIn[2] = p and 0x0000ff

                    rinsum += stackIn[0]
                    ginsum += stackIn[1]
                    binsum += stackIn[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    //stackpointer自增 自到div最大值
                    stackpointer = ++stackpointer % div
                    stackIn = stack[stackpointer % div]

                    routsum += stackIn[0]
                    goutsum += stackIn[1]
                    boutsum += stackIn[2]

                    rinsum -= stackIn[0]
                    ginsum -= stackIn[1]
                    binsum -= stackIn[2]

                    yi++
                    x++
                }
                yw += w
                y++

            }
            // Vertical pass, the same as in the scaled overload; it must follow the horizontal
            // pass because it reads r, g and b.
            x = 0
            while (x < w) {
                gsum = 0
                bsum = 0
                rbs = 0
                rsum = 0
                rinsum = 0
                ginsum = 0
                binsum = 0
                routsum = 0
                goutsum = 0
                boutsum = 0
                yp = -radius * w
                i = -radius
                while (i <= radius) {
                    yi = Math.max(0, yp) + x

                    stackIn = stack[i + radius]

                    stackIn[0] = r[yi]
                    stackIn[1] = g[yi]
                    stackIn[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum += stackIn[0]
                        ginsum += stackIn[1]
                        binsum += stackIn[2]
                    } else {
                        routsum += stackIn[0]
                        goutsum += stackIn[1]
                        boutsum += stackIn[2]
                    }

                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                yi = x
                stackpointer = radius
                y = 0
                while (y < h) {
                    // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                    pix[yi] =
                        0xff000000.toInt() and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    stackIn = stack[stackstart % div]

                    routsum -= stackIn[0]
                    goutsum -= stackIn[1]
                    boutsum -= stackIn[2]

                    if (x == 0) {
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    stackIn[0] = r[p]
                    stackIn[1] = g[p]
                    stackIn[2] = b[p]

                    rinsum += stackIn[0]
                    ginsum += stackIn[1]
                    binsum += stackIn[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = ++stackpointer % div
                    stackIn = stack[stackpointer]

                    routsum += stackIn[0]
                    goutsum += stackIn[1]
                    boutsum += stackIn[2]

                    rinsum -= stackIn[0]
                    ginsum -= stackIn[1]
                    binsum -= stackIn[2]

                    yi += w
                    y++
                }
                x++
            }
            bitmap.setPixels(pix, 0, w, 0, 0, w, h)
            return bitmap
        }
    }
}
