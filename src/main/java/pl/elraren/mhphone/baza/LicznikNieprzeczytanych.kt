package pl.elraren.mhphone.baza

/** Liczba nieprzeczytanych wiadomości od jednego nadawcy. */
data class LicznikNieprzeczytanych(val odId: Int, val ile: Int)
