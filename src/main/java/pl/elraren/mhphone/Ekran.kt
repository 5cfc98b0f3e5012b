/*
 * Lists the screens Aplikacja switches between through one saveable value.
 */
package pl.elraren.mhphone

/** Ekrany aplikacji */
enum class Ekran {
    REJESTRACJA, OCZEKIWANIE, KONTAKTY, CZAT, DIAGNOSTYKA, USTAWIENIA, ADMIN, HISTORIA, SKANER
}
