/* Stand-in for GPUImage 2.1.0's GPUImageSketchFilter (see ../GPUImage.java): no shader, the image passes unchanged. */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSketchFilter extends GPUImageFilter {
}
