package pl.elraren.mhphone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification channels are set up before the UI is shown.
        Powiadomienia.zalozKanaly(this)
        setContent { MhTheme { AppContent() } }
    }

    // Gdy okno wchodzi na wierzch, powiadomienia o wiadomościach są chowane.
    override fun onStart() {
        super.onStart()
        AppWidocznosc.naWierzchu = true
        Powiadomienia.schowajWiadomosci(this)
    }

    override fun onStop() {
        // Pairs with onStart, so the flag is true only between onStart and onStop.
        AppWidocznosc.naWierzchu = false
        super.onStop()
    }
}
