/*
 * Stand-in for GPUImage 2.1.0 (jp.co.cyberagent.android.gpuimage), whose filters render with
 * OpenGL ES through EGL, which Robolectric does not have: only the members this app calls. The
 * renderer is left out: a filtered bitmap is a copy of the image handed in, so the app's own
 * steps around the filter (preview, baking the filtered JPEG before publishing) run on.
 * Its classes take the place of the served artifact's classes of the same names.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap currentBitmap;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(currentBitmap);
    }

    /** A new bitmap, as the renderer gives; the caller may recycle both. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }
}
