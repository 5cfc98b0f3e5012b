package pl.elraren.mhphone

/** Wynik jednego pulsu: paczka czatu i sygnały rozmowy. */
data class PaczkaPulsu(val czat: PaczkaCzatu, val sygnaly: List<Sygnal>)
