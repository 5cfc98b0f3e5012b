/*
 * Works as a launcher rather than a check: it asserts nothing and only starts the server, captures
 * the first screen as a PNG and prints where both can be found.
 */
package pl.elraren.mhphone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import serwer.SerwerZastepczy

/**
 * The app's start here (README: mvn -Pstart test): the server stand-in on a loopback port, then
 * MainActivity of a fresh install, whose first screen is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val regula = createEmptyComposeRule()

    @Test fun uruchom() {
        // The port comes from -Dstart.port and defaults to 8124; a non-numeric value makes toInt
        // throw before anything starts.
        val port = System.getProperty("start.port", "8124").toInt()
        val serwer = SerwerZastepczy("127.0.0.1", port).start()
        // Null settings stand for a fresh install.
        Pomoc.ustawienia(null)
        ActivityScenario.launch(MainActivity::class.java).use { scenariusz ->
            regula.waitForIdle()
            scenariusz.onActivity { a ->
                val widok = a.window.decorView
                // The bitmap takes the decor view's size; the NATIVE graphics mode on the class is
                // what gives the canvas real pixels.
                val obraz = Bitmap.createBitmap(widok.width, widok.height, Bitmap.Config.ARGB_8888)
                widok.draw(Canvas(obraz))
                // The path is relative to the working directory, and an existing start.png is
                // overwritten.
                File("target/start.png").outputStream().use { obraz.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Serwer zastępczy: http://127.0.0.1:${serwer.port}; ekran startowy: target/start.png")
        serwer.stop()
    }
}
