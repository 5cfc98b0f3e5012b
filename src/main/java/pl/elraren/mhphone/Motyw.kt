/*
 * Wraps composable content in a Material 3 theme whose color scheme follows the system dark-mode
 * setting. The two palettes below set only a few color roles; every other role keeps the default
 * from lightColorScheme or darkColorScheme.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Jasna i ciemna paleta kolorów aplikacji.
private val Jasny: ColorScheme = lightColorScheme(
    primary = Color(0xFF0D47A1),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF),
    onPrimaryContainer = Color(0xFF001B3F),
    secondary = Color(0xFF2E7D32),
    onSecondary = Color.White,
    background = Color(0xFFF2F4F7),
    surface = Color(0xFFFAFAFA)
)

/**
 * The dark palette mirrors the light one with lighter primary and secondary tones and darker
 * backgrounds.
 */
private val Ciemny: ColorScheme = darkColorScheme(
    primary = Color(0xFF9FC1FF),
    onPrimary = Color(0xFF00306E),
    primaryContainer = Color(0xFF1A4C94),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFF81C784),
    onSecondary = Color(0xFF0A3811),
    background = Color(0xFF101318),
    surface = Color(0xFF14171C)
)

@Composable
fun MotywMhPhone(zawartosc: @Composable () -> Unit) {
    // The palette is chosen on each composition, so the theme follows the system setting rather
    // than a stored preference.
    val ciemny = isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (ciemny) Ciemny else Jasny, content = zawartosc)
}
