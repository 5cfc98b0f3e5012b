package pl.elraren.mhphone.baza

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CzatDao {
    /** Lista pracowników. */
    @Query("SELECT * FROM uzytkownicy ORDER BY imie, nazwisko")
    fun uzytkownicy(): Flow<List<UzytkownikEncja>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun wstawUzytkownikow(lista: List<UzytkownikEncja>)

    @Query("DELETE FROM uzytkownicy")
    suspend fun wyczyscUzytkownikow()

    /** Pełna wymiana listy: najpierw czyści, potem wstawia od nowa. */
    @androidx.room.Transaction
    suspend fun podmienUzytkownikow(lista: List<UzytkownikEncja>) {
        // Clearing first removes users missing from the new list, which REPLACE alone would keep.
        // The transaction commits both steps together.
        wyczyscUzytkownikow()
        wstawUzytkownikow(lista)
    }

    /** Rozmowa w obie strony, od najstarszych. */
    @Query("""
        SELECT * FROM wiadomosci
        WHERE (odId = :ja AND doId = :rozmowca) OR (odId = :rozmowca AND doId = :ja)
        ORDER BY wyslano ASC, id ASC
    """)
    /**
     * Equal wyslano values are ordered by id, so the order is stable. wyslano is compared as text.
     */
    fun rozmowa(ja: Int, rozmowca: Int): Flow<List<WiadomoscEncja>>

    /** Upsert po id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun wstaw(wiadomosci: List<WiadomoscEncja>)

    /**
     * The IS NULL condition keeps the first delivery time, so later confirmations for the same id
     * change nothing.
     */
    @Query("UPDATE wiadomosci SET dostarczono = :kiedy WHERE id = :id AND dostarczono IS NULL")
    suspend fun ustawDostarczono(id: Long, kiedy: String)

    /** Najwyższe id wiadomości przychodzącej (do mnie); 0, gdy brak. */
    @Query("SELECT COALESCE(MAX(id), 0) FROM wiadomosci WHERE doId = :ja")
    suspend fun najwyzszeOdebrane(ja: Int): Long

    /** ID moich wiadomości bez potwierdzenia dostarczenia. */
    @Query("SELECT id FROM wiadomosci WHERE odId = :ja AND dostarczono IS NULL ORDER BY id")
    suspend fun niedostarczoneMoje(ja: Int): List<Long>

    /** Liczba nieprzeczytanych wiadomości przychodzących, pogrupowana po nadawcy. */
    @Query("""
        SELECT odId, COUNT(*) AS ile FROM wiadomosci
        WHERE doId = :ja AND przeczytana = 0 GROUP BY odId
    """)
    /**
     * Senders with no unread messages don't appear in the list.
     */
    fun nieprzeczytane(ja: Int): Flow<List<LicznikNieprzeczytanych>>

    /** Wszystko od danego rozmówcy do mnie oznacza jako przeczytane. */
    @Query("UPDATE wiadomosci SET przeczytana = 1 WHERE odId = :rozmowca AND doId = :ja AND przeczytana = 0")
    suspend fun oznaczPrzeczytane(ja: Int, rozmowca: Int)

    @Query("DELETE FROM wiadomosci")
    suspend fun wyczyscWiadomosci()
}
