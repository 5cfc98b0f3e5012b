package pl.elraren.mhphone

/** Potwierdzenie dostarczenia wysłanej wiadomości. */
data class Potwierdzenie(val id: Long, val dostarczono: String)
