/*
 * Draws the full-screen call view from one StanRozmowy snapshot: the caller's name, a status line
 * chosen by phase, a details card while talking, and control buttons chosen by phase. The screen
 * holds no call logic of its own. Each button only calls a MaszynaPolaczen method, and what is
 * shown changes only when the screen is recomposed with a different stan. Its one piece of local
 * state is a clock value, refreshed once a second during the ROZMOWA phase, from which elapsed
 * time is computed against stan.startRozmowyMs. OkraglyPrzycisk draws the round buttons, and
 * opisSciezki and czasRozmowy turn path codes and milliseconds into display text.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// pełnoekranowy widok trwającego połączenia.
@Composable
fun RozmowaEkran(stan: StanRozmowy) {
    // czas rozmowy aktualizowany co sekundę
    var terazMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on stan.faza, so when the phase changes the running loop is cancelled
    // with the old effect and a new one starts. In any phase other than ROZMOWA the while test
    // fails at once and nothing repeats.
    LaunchedEffect(stan.faza) {
        while (stan.faza == FazaRozmowy.ROZMOWA) {
            // Writing terazMs is what makes the timer text recompose, so the shown time advances
            // in one-second steps.
            terazMs = System.currentTimeMillis()
            delay(1000)
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // SpaceBetween keeps the caller and status block at the top and the control buttons at the
        // bottom, whatever the screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(32.dp))
                Text(
                    text = stan.rozmowca,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                // The status line and the button set below are both picked from the same
                // stan.faza, so the text and the buttons always describe the same phase.
                Text(
                    text = when (stan.faza) {
                        // the same phase shows two texts: the zdalnieDzwoni flag switches it from
                        // dialling to "ringing on the other side".
                        FazaRozmowy.WYBIERANIE -> if (stan.zdalnieDzwoni) "Dzwoni u rozmówcy…" else "Wybieranie…"
                        FazaRozmowy.DZWONI -> "Połączenie przychodzące"
                        FazaRozmowy.LACZENIE -> "Łączenie…"
                        // Elapsed time is the last clock tick minus the call start. For example,
                        // 75 400 ms shows "1:15". A negative difference is clamped to 0 inside
                        // czasRozmowy.
                        FazaRozmowy.ROZMOWA -> czasRozmowy(terazMs - stan.startRozmowyMs)
                        // In the ended phase the status line shows whatever message the state
                        // carries, not a fixed text.
                        FazaRozmowy.ZAKONCZONA -> stan.komunikat
                        else -> ""
                    },
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                // The details card exists only while talking, and it disappears as soon as the
                // phase moves on.
                if (stan.faza == FazaRozmowy.ROZMOWA) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.SignalCellularAlt, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                // The path code is shown through opisSciezki. An empty code reads
                                // "ustalanie…", and an unknown code is shown as it stands.
                                Text(
                                    "Ścieżka: ${opisSciezki(stan.sciezka)}",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            // This line is fixed text and does not read anything from stan.
                            Text(
                                "Szyfrowanie end-to-end (X25519 + ChaCha20-Poly1305, klucz kroczący)",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // the RTT line appears only once a measurement exists. The value -1
                            // (no measurement) hides it rather than showing it.
                            stan.rttMs.takeIf { it >= 0 }?.let {
                                Text("RTT (pomiar): ${it} ms", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // przyciski sterowania rozmową
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Outgoing and connecting calls get only a hang-up button. An incoming call gets
                // reject and answer, a live call gets mute, hang-up and speaker, and an ended call
                // gets OK. Any other phase shows no controls.
                when (stan.faza) {
                    FazaRozmowy.WYBIERANIE, FazaRozmowy.LACZENIE -> {
                        OkraglyPrzycisk(
                            ikona = Icons.Filled.CallEnd,
                            opis = "Rozłącz",
                            kolor = Color(0xFFD32F2F),
                            naKlik = { MaszynaPolaczen.rozlacz() }
                        )
                    }
                    FazaRozmowy.DZWONI -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            // Reject sits on the left and answer on the right, spaced evenly
                            // across the full width.
                            OkraglyPrzycisk(
                                ikona = Icons.Filled.CallEnd, opis = "Odrzuć",
                                kolor = Color(0xFFD32F2F), naKlik = { MaszynaPolaczen.odrzuc() }
                            )
                            OkraglyPrzycisk(
                                ikona = Icons.Filled.Call, opis = "Odbierz",
                                kolor = Color(0xFF2E7D32), naKlik = { MaszynaPolaczen.odbierz() }
                            )
                        }
                    }
                    FazaRozmowy.ROZMOWA -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon, label and colour all follow stan.wyciszony. The click only
                            // asks MaszynaPolaczen to toggle, so the button changes only when a
                            // new state arrives.
                            OkraglyPrzycisk(
                                ikona = if (stan.wyciszony) Icons.Filled.MicOff else Icons.Filled.Mic,
                                opis = if (stan.wyciszony) "Włącz mikrofon" else "Wycisz",
                                kolor = if (stan.wyciszony) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surfaceVariant,
                                maly = true,
                                naKlik = { MaszynaPolaczen.przelaczMikrofon() }
                            )
                            OkraglyPrzycisk(
                                ikona = Icons.Filled.CallEnd, opis = "Rozłącz",
                                kolor = Color(0xFFD32F2F), naKlik = { MaszynaPolaczen.rozlacz() }
                            )
                            // The speaker icon never changes. Only the colour (primary versus
                            // surfaceVariant) shows whether stan.glosnik is on.
                            OkraglyPrzycisk(
                                ikona = Icons.Filled.VolumeUp,
                                opis = "Głośnik",
                                kolor = if (stan.glosnik) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                maly = true,
                                naKlik = { MaszynaPolaczen.przelaczGlosnik() }
                            )
                        }
                    }
                    FazaRozmowy.ZAKONCZONA -> {
                        // This is the only control in the ended phase, and it hands closing of the
                        // end screen to MaszynaPolaczen.
                        TextButton(onClick = { MaszynaPolaczen.zamknijEkranKonca() }) { Text("OK") }
                    }
                    else -> {}
                }
                // The bottom spacer keeps the buttons 32 dp above the padded edge, mirroring the
                // top spacer.
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Draws a filled circle in kolor with a white icon and puts the label below it. opis is used as
 * both the accessibility description and the visible text. maly chooses a 56 dp circle with a 26
 * dp icon instead of 72 dp with 34 dp.
 */
@Composable
private fun OkraglyPrzycisk(
    kolor: Color,
    ikona: ImageVector,
    opis: String,
    maly: Boolean = false,
    naKlik: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (maly) 56.dp else 72.dp)
                .background(kolor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Clicks are handled by the IconButton centred in the circle. The Box only supplies
            // the size and round background.
            IconButton(onClick = naKlik) {
                Icon(
                    imageVector = ikona,
                    contentDescription = opis,
                    tint = Color.White,
                    modifier = Modifier.size(if (maly) 26.dp else 34.dp)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The same opis text appears under the circle, so each button is labelled even without the
        // icon.
        Text(opis, style = MaterialTheme.typography.labelSmall)
    }
}

// ---- helpery formatowania ----

fun opisSciezki(sciezka: String): String = when (sciezka) {
    "IPV6" -> "Internet IPv6 — bezpośrednio"
    "IPV4_STUN" -> "Internet IPv4 (przez STUN)"
    "WAN" -> "Sieć wewnętrzna (WAN) — bezpośrednio"
    "LAN" -> "LAN — bezpośrednio w tej samej sieci"
    "LOKALNIE" -> "Interkom lokalny"
    "" -> "ustalanie…"
    else -> sciezka
}

/**
 * Converts milliseconds to a minutes:seconds text with no hour part. For example, 3 725 000 ms
 * gives 3725 s and shows "62:05".
 */
private fun czasRozmowy(ms: Long): String {
    // Integer division drops the fraction, so 1 999 ms counts as 1 s. The clamp turns any negative
    // input into "0:00".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
