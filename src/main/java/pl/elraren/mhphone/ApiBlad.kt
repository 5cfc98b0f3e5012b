package pl.elraren.mhphone

/** Błąd zapytania do serwera z komunikatem */
class ApiBlad(komunikat: String) : Exception(komunikat)
