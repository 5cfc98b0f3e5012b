/*
 * Immutable value of state, token and id; equality compares all three.
 */
package pl.elraren.mhphone

data class WynikRejestracji(val stan: String, val token: String, val id: Int)
