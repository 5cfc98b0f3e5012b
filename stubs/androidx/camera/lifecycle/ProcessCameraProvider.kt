// Stand-in for CameraX's camera provider (see ../core/Aparat.kt): binding starts the picture-file
// camera for each ImageAnalysis until the owner is destroyed or unbindAll is called.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val powiazane = mutableListOf<ImageAnalysis>()

    /** The provider is ready at once; listeners run on their executor. */
    class Gotowy internal constructor(private val dostawca: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = dostawca
    }

    fun unbindAll() {
        powiazane.forEach { it.zatrzymaj() }
        powiazane.clear()
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.filterIsInstance<ImageAnalysis>().forEach { powiazane.add(it); it.uruchom(lifecycleOwner) }
    }

    companion object {
        @JvmStatic fun getInstance(context: Context) = Gotowy(ProcessCameraProvider())
    }
}
