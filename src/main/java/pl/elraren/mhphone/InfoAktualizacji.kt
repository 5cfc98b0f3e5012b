package pl.elraren.mhphone

/** Informacja o dostępności nowej wersji */
data class InfoAktualizacji(val jest: Boolean, val wersjaKod: Int = 0, val wersjaNazwa: String = "", val rozmiar: Long = 0)
