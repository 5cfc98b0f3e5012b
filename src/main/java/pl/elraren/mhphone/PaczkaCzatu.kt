/*
 * Bundles server messages and delivery confirmations with one Long marker.
 */
package pl.elraren.mhphone

data class PaczkaCzatu(
    val wiadomosci: List<WiadomoscSerwera>,
    val dostarczone: List<Potwierdzenie>,
    val znacznik: Long
)
