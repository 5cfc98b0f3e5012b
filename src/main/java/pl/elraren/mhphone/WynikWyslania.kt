/*
 * Immutable value pairing a Long id with a wyslano string.
 */
package pl.elraren.mhphone

data class WynikWyslania(val id: Long, val wyslano: String)
