/*
 * Immutable value holding one user's fields; equality compares all seven.
 */
package pl.elraren.mhphone

data class Uzytkownik(
    val id: Int, val imie: String, val nazwisko: String, val telefon: String,
    val rola: String, val dostepny: Boolean, val ostatnioWidziany: String
)
