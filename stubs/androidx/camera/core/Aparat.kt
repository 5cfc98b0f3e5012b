// Stand-in for the CameraX classes that SkanerEkran uses (a camera is a device that can't be had
// here). The "camera" reads the picture file named by the system property mhphone.aparat and
// hands its luminance to the analyzer as YUV frames, about three a second, one at a time, while
// the lifecycle owner is started.
package androidx.camera.core

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

interface UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase {
    /**
     * CameraX passes a SurfaceRequest to onSurfaceRequested; this stub takes a Size instead.
     */
    fun interface SurfaceProvider { fun onSurfaceRequested(rozmiar: Size) }
    class Builder { fun build() = Preview() }
    var surfaceProvider: SurfaceProvider? = null
        private set
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }
}

interface ImageInfo { val rotationDegrees: Int }

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}

class ImageAnalysis private constructor() : UseCase {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    class Builder {
        /**
         * Both settings are ignored in this stub, whereas CameraX applies them to the analysis
         * stream: frames come at the picture file's own size.
         */
        fun setResolutionSelector(selector: androidx.camera.core.resolutionselector.ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    @Volatile private var analizator: Pair<Executor, Analyzer>? = null
    @Volatile private var dziala = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { analizator = executor to analyzer }

    /** Feeds frames until [zatrzymaj] or until the owner is destroyed. */
    internal fun uruchom(wlasciciel: LifecycleOwner) {
        dziala = true
        val wolne = AtomicBoolean(true)
        Thread {
            while (dziala && wlasciciel.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                val (wykonawca, analyzer) = analizator ?: (null to null)
                if (wykonawca != null && analyzer != null && wolne.get() &&
                    wlasciciel.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) klatkaZPliku()?.let { klatka ->
                    wolne.set(false)
                    val proxy = object : ImageProxy {
                        override val image: Image = klatka
                        // Fixed at 0 here; CameraX reports each frame's actual rotation, which is
                        // often nonzero on phones.
                        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
                        override fun close() = wolne.set(true)
                    }
                    try { wykonawca.execute { analyzer.analyze(proxy) } } catch (_: RejectedExecutionException) { return@Thread }
                }
                Thread.sleep(300)
            }
        }.apply { isDaemon = true }.start()
    }

    internal fun zatrzymaj() { dziala = false }

    private fun klatkaZPliku(): Image? {
        val plik = System.getProperty("mhphone.aparat")?.let(::File)?.takeIf { it.isFile } ?: return null
        val obraz = ImageIO.read(plik) ?: return null
        val y = ByteArray(obraz.width * obraz.height)
        for (w in 0 until obraz.height) for (k in 0 until obraz.width) {
            val rgb = obraz.getRGB(k, w)
            val jasnosc = (((rgb shr 16) and 0xFF) * 299 + ((rgb shr 8) and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
            y[w * obraz.width + k] = jasnosc.toByte()
        }
        return KlatkaY(obraz.width, obraz.height, y)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** A camera frame in YUV_420_888 of which only the Y (luminance) plane is filled. */
private class KlatkaY(private val szer: Int, private val wys: Int, private val y: ByteArray) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = szer
    override fun getHeight() = wys
    override fun getTimestamp() = System.nanoTime()
    override fun getCropRect() = Rect(0, 0, szer, wys)
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * Only the Y plane is given; an Image in YUV_420_888 normally has three planes (Y, U, V).
     */
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = szer
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
    })
    override fun close() {}
}
