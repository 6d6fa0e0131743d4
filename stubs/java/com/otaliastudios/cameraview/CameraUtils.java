/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. decodeBitmap is real BitmapFactory decoding, subsampled and then
 * scaled down to fit the given bounds.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraUtils {

    /**
     * Decodes JPEG (or any BitmapFactory format) bytes into a bitmap no larger than maxWidth x
     * maxHeight, keeping the aspect ratio. A bound of 0 or less means no limit on that side.
     * Returns null when the bytes cannot be decoded.
     */
    public static Bitmap decodeBitmap(byte[] source, int maxWidth, int maxHeight) {
        if (maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
        if (maxHeight <= 0) maxHeight = Integer.MAX_VALUE;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // fit < 1 is the shrink factor; the sample size is the largest power of two that still
        // decodes at least the final size.
        float fit = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int sampleSize = 1;
        while (fit * sampleSize * 2 <= 1f) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) {
            return null;
        }

        // Scales the rest of the way down so both sides fit.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
