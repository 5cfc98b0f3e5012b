package pl.elraren.mhphone.baza

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Wiadomość czatu zapisana lokalnie. */
@Entity(tableName = "wiadomosci")
data class WiadomoscEncja(
    @PrimaryKey val id: Long,
    val odId: Int,
    val doId: Int,
    val typ: String,
    val tresc: String?,
    val plikLokalny: String?,
    val wyslano: String,
    val dostarczono: String?,
    val przeczytana: Boolean
)
