/*
 * Renders the card body for one Oczekujacy entry: three text lines built from its fields, then a
 * row with a filled button and an outlined button. The buttons' onClick handlers are AcceptClick
 * and DeclineClick objects. Each gets the entry, the coroutine scope, the Api, the onChange
 * callback and the shared MutableState holders ladowanie, blad and lista. Any state those handlers
 * write is therefore seen by every composable that reads the same holders. The class only stores
 * these references, and Content must be called from inside a ColumnScope.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class AdminEkranItemContent(
    private val oczekujacy: Oczekujacy,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onChange: () -> Unit,
    private val ladowanie: MutableState<Boolean>,
    private val blad: MutableState<String>,
    private val lista: MutableState<List<Oczekujacy>>,
) {
    // Card content for a single pending user entry
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name line joins imie and nazwisko with one space and no trimming, so an empty
            // field leaves a stray leading or trailing space.
            Text(
                text = oczekujacy.imie + " " + oczekujacy.nazwisko,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = oczekujacy.telefon + " · " + oczekujacy.email,
                style = MaterialTheme.typography.bodyMedium
            )
            // The values are concatenated as they are, so utworzono appears in whatever string
            // form the entry holds.
            Text(
                text = oczekujacy.model + " · apka " + oczekujacy.wersjaApki + " · zgłoszenie: " + oczekujacy.utworzono,
                style = MaterialTheme.typography.bodySmall
            )
            // The 8dp gap separates the text block from the button row.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The handler is rebuilt only when scope, api, onChange or oczekujacy changes, and
                // the MutableState holders are not keys.
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                    onClick = remember(scope, api, onChange, oczekujacy) {
                        AcceptClick(
                            oczekujacy,
                            scope,
                            api,
                            onChange,
                            ladowanie,
                            blad,
                            lista,
                        )
                    },
                    content = ComposableSingletonsAdminEkranKt.acceptContent,
                )
                // It uses the same remember keys as the accept button, so both handlers are
                // recreated together.
                OutlinedButton(
                    content = ComposableSingletonsAdminEkranKt.declineContent,
                    onClick = remember(scope, api, onChange, oczekujacy) {
                        DeclineClick(
                            oczekujacy,
                            scope,
                            api,
                            onChange,
                            ladowanie,
                            blad,
                            lista,
                        )
                    },
                )
            }
        }
    }
}
