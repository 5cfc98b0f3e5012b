package pl.elraren.mhphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Po starcie telefonu uruchamia czuwanie, gdy autostart jest włączony. */
class AutostartOdbiornik : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Ustawienia(context).autostart) {
            UslugaCzuwania.uruchom(context)
        }
    }
}
