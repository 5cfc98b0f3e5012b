package pl.elraren.mhphone

/** Wiadomość pobrana z serwera. */
data class WiadomoscSerwera(
    val id: Long, val odId: Int, val doId: Int, val typ: String, val tresc: String?, val wyslano: String
)
