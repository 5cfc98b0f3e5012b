package pl.elraren.mhphone

/** Wpis historii połączeń; [drugi] to nazwa drugiej strony, [rozpoczeto] to start. */
data class PolaczenieHist(
    val id: Int,
    val kierunek: String,
    val rozmowcaId: Int,
    val drugi: String,
    val rozpoczeto: String?,
    val wynik: String?,
    val czasS: Int?,
    val sciezka: String?,
    val sciezkaOpis: String?,
)
