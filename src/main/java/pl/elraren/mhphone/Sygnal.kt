/*
 * Holds one immutable record: a Long id, two Int ids, a type, optional data and a creation string.
 */
package pl.elraren.mhphone

/**
 * Being a data class, equality and hashCode compare all six fields.
 */
data class Sygnal(
    val id: Long,
    val polaczenieId: Int,
    val odId: Int,
    val typ: String,
    val dane: String?,
    val utworzono: String
)
