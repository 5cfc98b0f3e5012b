/*
 * Builds real JPEG files with ImageIO, sets their EXIF orientation, runs them through
 * Zdjecia.skompresuj and reads back only the size of the output.
 */
package pl.elraren.mhphone

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Zdjecia's rules: EXIF rotation, the 1600 px longer side. */
@RunWith(RobolectricTestRunner::class)
class ZdjeciaTest {
    companion object {
        /** A real JPEG of [szer] x [wys] px with the EXIF orientation [obrot]. */
        fun jpeg(szer: Int, wys: Int, obrot: Int = ExifInterface.ORIENTATION_NORMAL): File {
            val plik = File.createTempFile("zdjecie", ".jpg").apply { deleteOnExit() }
            val obraz = BufferedImage(szer, wys, BufferedImage.TYPE_INT_RGB)
            // Dots every 7 px along the diagonal keep the picture from being one flat colour.
            for (x in 0 until szer step 7) obraz.setRGB(x, x * wys / szer, 0xFF8800)
            ImageIO.write(obraz, "jpg", plik)
            // ImageIO writes no EXIF, so the orientation is added afterwards; saveAttributes
            // rewrites the file in place.
            ExifInterface(plik).apply { setAttribute(ExifInterface.TAG_ORIENTATION, obrot.toString()); saveAttributes() }
            return plik
        }

        fun wymiary(bajty: ByteArray): Pair<Int, Int> {
            // With inJustDecodeBounds only the header is read and no pixels are decoded, yet
            // outWidth and outHeight are filled in.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bajty, 0, bajty.size, o)
            return o.outWidth to o.outHeight
        }
    }

    @Test fun duzeObroconeZdjecieStajePionowoDo1600() {
        // 4000 x 3000 turned by 90 degrees is 3000 x 4000 portrait. Scaling the longer side from
        // 4000 to 1600 (factor 0.4) gives 1200 x 1600.
        val wynik = Zdjecia.skompresuj(Pomoc.app, Uri.fromFile(jpeg(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90)))!!
        assertEquals(1200 to 1600, wymiary(wynik))
    }

    @Test fun maleZdjecieZostajeWRozmiarze() {
        // Both sides are already under 1600, so the size is kept at 800 x 600.
        val wynik = Zdjecia.skompresuj(Pomoc.app, Uri.fromFile(jpeg(800, 600)))!!
        assertEquals(800 to 600, wymiary(wynik))
    }
}
