package pl.elraren.mhphone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Napisy przycisków karty oczekującego. */
internal object ComposableSingletonsAdminEkranKt {
    val acceptContent: @Composable RowScope.() -> Unit = { Text("Zatwierdź") }
    val declineContent: @Composable RowScope.() -> Unit = { Text("Odrzuć") }
}
