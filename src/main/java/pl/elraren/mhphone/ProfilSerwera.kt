/*
 * Immutable record of two strings, nazwa and adres, that kotlinx.serialization can encode, with
 * value-based equality.
 */
package pl.elraren.mhphone

import kotlinx.serialization.Serializable

@Serializable
data class ProfilSerwera(
    val nazwa: String,
    val adres: String
)
