/*
 * Shows a back-camera preview with a QR scanner under a top bar and hands the first accepted
 * profile to naProfil. A camera provider, obtained asynchronously, binds a preview and an
 * image-analysis use case to the screen's lifecycle owner. Each analysis frame goes on a
 * single-thread executor to the ML Kit barcode client, and each decoded raw value is checked with
 * PodpisQr.zweryfikuj. An AtomicBoolean shared across frames lets only one profile through, and a
 * disposable effect stops the executor and closes the scanner when the screen leaves composition.
 */
package pl.elraren.mhphone

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkanerEkran(
    naProfil: (PodpisQr.Profil) -> Unit,
    naWstecz: () -> Unit
) {
    val wlasciciel = LocalLifecycleOwner.current
    // One background thread runs the analyzer, so frames reach ML Kit one at a time; remember
    // keeps this executor across recompositions.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Closed with the executor, so its detector does not outlive the screen.
    val skaner = remember { BarcodeScanning.getClient() }
    // Never reset here, so once true, every later valid code is ignored while this screen stays in
    // composition.
    val juzOdczytany = remember { AtomicBoolean(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Skanuj kod QR") },
                navigationIcon = {
                    IconButton(onClick = naWstecz) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }
    ) { wciecia ->
        Column(Modifier.fillMaxSize().padding(wciecia)) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val podglad = PreviewView(ctx)
                        val przyszlosc = ProcessCameraProvider.getInstance(ctx)
                        przyszlosc.addListener({
                            val dostawca = przyszlosc.get()
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(podglad.surfaceProvider)
                            }
                            // Asks for 1280x720 analysis frames; without that size, the closest
                            // smaller size is chosen, and a larger one only if none is smaller.
                            val selektor = ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        Size(1280, 720),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                                    )
                                ).build()
                            // KEEP_ONLY_LATEST drops frames that arrive while one is being
                            // analysed; a frame left unclosed blocks delivery of all later ones.
                            val analiza = ImageAnalysis.Builder()
                                .setResolutionSelector(selektor)
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            analiza.setAnalyzer(executor) { obraz ->
                                val media = obraz.image
                                // A proxy without a media image cannot go to ML Kit but must still
                                // be closed so the next frame arrives.
                                if (media == null) {
                                    obraz.close()
                                    return@setAnalyzer
                                }
                                val wejscie = InputImage.fromMediaImage(
                                    media, obraz.imageInfo.rotationDegrees
                                )
                                // Task listeners added without an executor run on the main thread,
                                // so naProfil is called there.
                                skaner.process(wejscie)
                                    .addOnSuccessListener { kody ->
                                        for (k in kody) {
                                            // Codes with no raw value, or whose text zweryfikuj
                                            // rejects with null, are skipped for the next code in
                                            // the same frame.
                                            val tekst = k.rawValue ?: continue
                                            val profil = PodpisQr.zweryfikuj(tekst) ?: continue
                                            // Only the first correctly signed code is passed on
                                            if (juzOdczytany.compareAndSet(false, true)) {
                                                naProfil(profil)
                                            }
                                        }
                                    }
                                    .addOnCompleteListener { obraz.close() }
                            }
                            // Clears use cases already bound to this process-wide provider, so
                            // only the preview and analysis below stay bound.
                            dostawca.unbindAll()
                            dostawca.bindToLifecycle(
                                wlasciciel,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analiza
                            )
                        }, ContextCompat.getMainExecutor(podglad.context))
                        podglad
                    }
                )
            }
            Text(
                "Skieruj aparat na kod QR konfiguracyjny otrzymany od administratora. " +
                    "Ustawienia serwera zmienią się tylko po odczytaniu poprawnie " +
                    "podpisanego kodu.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    // Keyed on Unit, the effect is set up once; onDispose runs when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { executor.shutdown(); skaner.close() }
    }
}
