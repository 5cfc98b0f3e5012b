package pl.elraren.mhphone

/**
 * Sends a REJECT signal for the given call and ignores any failure.
 */
internal suspend fun odrzucPolaczenie(rozmowy: StanRozmowy) {
    try { MaszynaPolaczen.api!!.sygnalWyslij("REJECT", polaczenieId = rozmowy.polaczenieId) } catch (_: Throwable) {}
}
