/*
 * Immutable record holding an id, name, contact details, device model, app version and creation
 * string.
 */
package pl.elraren.mhphone

data class Oczekujacy(
    val id: Int,
    val imie: String,
    val nazwisko: String,
    val telefon: String,
    val email: String,
    val model: String,
    val wersjaApki: String,
    val utworzono: String
)
