package pl.elraren.mhphone

// --- Statystyki połączenia (ścieżka + jakość) ---

internal suspend fun aktualizujStatystyki(sciezka: String, opis: String, rttMs: Int, utrataProc: Int) {
    val s = MaszynaPolaczen.stanWewn.value
    // Stats arriving outside ROZMOWA are dropped, so no ended call's state is overwritten.
    if (s.faza != FazaRozmowy.ROZMOWA) return
    MaszynaPolaczen.stanWewn.value = s.copy(
        sciezka = sciezka.ifEmpty { s.sciezka },
        sciezkaOpis = opis.ifEmpty { s.sciezkaOpis },
        rttMs = rttMs, utrataProc = utrataProc,
    )
    // Raportuj ścieżkę do backendu — tylko gdy jeszcze nie wysłano i ścieżka jest znana.
    if (!MaszynaPolaczen.raportSciezkiWyslany && sciezka.isNotEmpty()) {
        // Set before sending, so a failed report is never retried; runCatching swallows its error.
        MaszynaPolaczen.raportSciezkiWyslany = true
        runCatching { MaszynaPolaczen.api!!.polaczenieRaport(s.polaczenieId, sciezka, opis) }
    }
}
