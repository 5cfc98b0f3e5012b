package pl.elraren.mhphone

/** Status konta; [powodBlokady] jest opcjonalny. */
data class StatusKonta(
    val stan: String,
    val id: Int,
    val imie: String,
    val nazwisko: String,
    val rola: String,
    val powodBlokady: String?,
)
