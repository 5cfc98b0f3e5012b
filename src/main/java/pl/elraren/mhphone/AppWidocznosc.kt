package pl.elraren.mhphone

object AppWidocznosc {
    /** Czy okno aplikacji siedzi na wierzchu */
    @Volatile var naWierzchu: Boolean = false
}
