package pl.elraren.mhphone

/** Faza rozmowy */
enum class FazaRozmowy { SPOKOJ, WYBIERANIE, DZWONI, LACZENIE, ROZMOWA, ZAKONCZONA }
