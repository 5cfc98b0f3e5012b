package pl.elraren.mhphone.baza

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Singleton Room — jedna instancja bazy dla całej appki ("mhphone.db"). */
@Database(
    entities = [WiadomoscEncja::class, UzytkownikEncja::class],
    version = 1, exportSchema = false
)
abstract class Baza : RoomDatabase() {
    abstract fun czat(): CzatDao

    companion object {
        @Volatile private var instancja: Baza? = null

        /**
         * Double-checked locking: the unsynchronized read is cheap once set, and the second check
         * inside the lock ensures only one database gets built.
         */
        fun otworz(context: Context): Baza = instancja ?: synchronized(this) {
            instancja ?: Room.databaseBuilder(
                context.applicationContext, Baza::class.java, "mhphone.db"
            )
                // Przy zmianie schematu baza startuje od zera zamiast migracji.
                .fallbackToDestructiveMigration()
                .build().also { instancja = it }
        }
    }
}
