package pl.elraren.mhphone

// Maps a list index to the key of the item at that position
class AdminItemsKeyLambda(
    private val key: (Oczekujacy) -> Any?,
    private val items: List<Oczekujacy>,
) : Function1<Int, Any?> {
    /**
     * index must be in 0 until items.size, or items[index] throws.
     */
    public override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
