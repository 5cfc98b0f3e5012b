package pl.elraren.mhphone.baza

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Pracownik z listy kontaktów czatu. */
@Entity(tableName = "uzytkownicy")
data class UzytkownikEncja(
    @PrimaryKey val id: Int,
    val imie: String,
    val nazwisko: String,
    val telefon: String,
    val rola: String,
    val dostepny: Boolean,
    val ostatnioWidziany: String
)
