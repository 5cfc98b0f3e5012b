// Stand-in for ML Kit's barcode scanning (native code): it hands the frame to ZXing, which does
// the decoding.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val zrodlo = PlanarYUVLuminanceSource(image.luminancja, image.width, image.height, 0, 0, image.width, image.height, false)
        val obraz = BinaryBitmap(HybridBinarizer(zrodlo))
        // ZXing's finder misses about one clean code in a hundred; a frame that is only the code,
        // as the picture-file camera gives, is then read as a pure code.
        val wynik = try {
            QRCodeReader().decode(obraz)
        } catch (_: ReaderException) {
            QRCodeReader().decode(obraz, mapOf(DecodeHintType.PURE_BARCODE to true))
        }
        Task.gotowe(listOf(Barcode(wynik.text)))
    } catch (_: ReaderException) {
        Task.gotowe(emptyList())
    } catch (e: Exception) {
        Task.blad(e)
    }

    fun close() {}
}

object BarcodeScanning {
    @JvmStatic fun getClient() = BarcodeScanner()
}
