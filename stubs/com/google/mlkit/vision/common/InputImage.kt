// Stand-in for ML Kit's InputImage (ML Kit runs native code): it keeps the frame's luminance.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, val luminancja: ByteArray, val rotationDegrees: Int) {
    companion object {
        /** Copies the Y plane of a YUV_420_888 frame, row by row. */
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plaszczyzna = image.planes[0]
            val bufor = plaszczyzna.buffer.duplicate()
            val y = ByteArray(image.width * image.height)
            for (w in 0 until image.height) for (k in 0 until image.width) {
                y[w * image.width + k] = bufor.get(w * plaszczyzna.rowStride + k * plaszczyzna.pixelStride)
            }
            return InputImage(image.width, image.height, y, rotationDegrees)
        }
    }
}
