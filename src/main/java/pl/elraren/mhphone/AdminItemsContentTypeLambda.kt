package pl.elraren.mhphone

// Maps a list index to the content type of the item at that position
class AdminItemsContentTypeLambda(
    private val contentType: (Oczekujacy) -> Any?,
    private val items: List<Oczekujacy>,
) : Function1<Int, Any?> {
    /**
     * index must be in 0 until items.size, or items[index] throws.
     */
    public override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
