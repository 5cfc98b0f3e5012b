/*
 * Holds one immutable state value built from its defaults: phase SPOKOJ, zero ids, empty texts,
 * false flags and -1 measurements; updates produce a new instance through the data class copy.
 */
package pl.elraren.mhphone

/**
 * Equality covers all fourteen fields, so two states differing only in komunikat or rttMs are
 * distinct values.
 */
data class StanRozmowy(
    val faza:           FazaRozmowy = FazaRozmowy.SPOKOJ,
    val rozmowcaId:     Int     = 0,
    val rozmowca:       String  = "",
    val polaczenieId:   Int     = 0,
    val przychodzace:   Boolean = false,
    val zdalnieDzwoni:  Boolean = false,
    val startRozmowyMs: Long    = 0L,
    val sciezka:        String  = "",
    val sciezkaOpis:    String  = "",
    val rttMs:          Int     = -1,   // -1 = brak pomiaru
    val utrataProc:     Int     = -1,   // -1 = brak pomiaru
    val wyciszony:      Boolean = false,
    val glosnik:        Boolean = false,
    val komunikat:      String  = "",
)
