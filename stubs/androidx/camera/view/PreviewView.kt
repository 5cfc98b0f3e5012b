// Stand-in for CameraX's preview view (see ../core/Aparat.kt): a plain dark area, no picture.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    init { setBackgroundColor(Color.DKGRAY) }
    val surfaceProvider = Preview.SurfaceProvider { }
}
