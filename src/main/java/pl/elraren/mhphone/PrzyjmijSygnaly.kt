/*
 * Feeds each signal in the list, in order, to MaszynaPolaczen.obsluzSygnal.
 */
package pl.elraren.mhphone

private suspend fun przyjmijSygnaly(sygnaly: List<Sygnal>) {
    for (s in sygnaly) MaszynaPolaczen.obsluzSygnal(s)
}
