package pl.elraren.mhphone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Przygotowanie zdjęcia do wysłania w czacie.
 *
 * Wysyłamy tylko wymiarowane JPEG-i: bok <= 1600 px, jakość od 88 w dół,
 * <= ~2 MB. Zapis do filesDir/czat (prywatny katalog aplikacji).
 */
object Zdjecia {
    private const val DLUZSZY_BOK = 1600
    private const val LIMIT_BAJTOW = 2_000_000

    /** Wczytuje zdjęcie z content:// Uri, wymiaruje do DLUZSZY_BOK i zwraca JPEG jako bajty. */
    fun skompresuj(context: Context, uri: Uri): ByteArray? {
        val obrocone = wczytajZObrotem(context, uri) ?: return null
        val zmniejszone = zmniejsz(obrocone, DLUZSZY_BOK)
        // zmniejsz returns the same instance when no scaling was needed, so recycling it then
        // would break the compress loop below.
        if (zmniejszone !== obrocone) obrocone.recycle()
        var jakosc = 88
        var wynik: ByteArray
        // Qualities tried are 88, 76, 64, 52 and 40; after 40 the next value, 28, is below 30 and
        // ends the loop.
        do {
            val bufor = ByteArrayOutputStream()
            zmniejszone.compress(Bitmap.CompressFormat.JPEG, jakosc, bufor)
            wynik = bufor.toByteArray()
            jakosc -= 12
        } while (wynik.size > LIMIT_BAJTOW && jakosc >= 30)
        zmniejszone.recycle()
        // Returns null when even quality 40 stays above 2,000,000 bytes.
        return if (wynik.size <= LIMIT_BAJTOW) wynik else null
    }

    /**
     * Dekoduje bitmapę z próbkowaniem (BitmapFactory.Options.inSampleSize) do okolic
     * DLUZSZY_BOK, a potem obraca ją według orientacji zapisanej w EXIF.
     */
    private fun wczytajZObrotem(context: Context, uri: Uri): Bitmap? {
        // Najpierw tylko wymiary — bez dekodowania pikseli (decodeStream zwraca wtedy null)
        val opcje = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (context.contentResolver.openInputStream(uri) ?: return null).use {
            BitmapFactory.decodeStream(it, null, opcje)
        }

        var proba = 1
        var bokWiekszy = maxOf(opcje.outWidth, opcje.outHeight)
        // Example: a 4000 px longer side gives sample 2 (2000 px). Halving again would give 1000,
        // below 1600, so it stops there and zmniejsz brings it to 1600.
        while (bokWiekszy / 2 >= DLUZSZY_BOK) {          // /2 >= cel → skaluj o potęgę dwójki
            proba *= 2
            bokWiekszy /= 2
        }

        val opcjeDekodu = BitmapFactory.Options().apply { inSampleSize = proba }
        // The bounds pass consumed the first stream, so each read opens a new one.
        val surowe = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opcjeDekodu)
        } ?: return null

        // If the stream can't be opened, no rotation is applied.
        val stopnie = context.contentResolver.openInputStream(uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        if (stopnie == 0f) return surowe

        val matrix = Matrix().apply { postRotate(stopnie) }
        val obrocone = Bitmap.createBitmap(surowe, 0, 0, surowe.width, surowe.height, matrix, true)
        // Recycle only when createBitmap produced a new instance.
        if (obrocone !== surowe) surowe.recycle()
        return obrocone
    }

    /** Skaluje bitmapę tak, by dłuższy bok <= maksBok; inaczej zwraca oryginał (bez kopii). */
    private fun zmniejsz(mapa: Bitmap, maksBok: Int): Bitmap {
        val dlugi = maxOf(mapa.width, mapa.height)
        if (dlugi <= maksBok) return mapa
        val skala = maksBok.toFloat() / dlugi
        // Example: 2000×1500 at scale 0.8 gives 1600×1200. coerceAtLeast(1) keeps a very thin side
        // from rounding to 0.
        val szer = (mapa.width * skala).toInt().coerceAtLeast(1)
        val wys = (mapa.height * skala).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(mapa, szer, wys, true)
    }

    private fun katalog(context: Context): File =
        File(context.filesDir, "czat").apply { if (!isDirectory) mkdirs() }

    /** Zapisuje bajty pod nazwą {idWiadomosci}.jpg. */
    fun zapisz(context: Context, idWiadomosci: Long, bajty: ByteArray): String {
        // The name depends only on the message id, so saving the same id again overwrites the
        // file.
        val nazwa = "$idWiadomosci.jpg"
        File(katalog(context), nazwa).writeBytes(bajty)
        return nazwa
    }

    fun plik(context: Context, nazwa: String): File = File(katalog(context), nazwa)

    /** Usuwa wszystkie zdjęcia z czatu. */
    fun wyczysc(context: Context) {
        katalog(context).listFiles()?.forEach { it.delete() }
    }
}
