/*
 * Returns a null content type for every Oczekujacy item.
 */
package pl.elraren.mhphone

public object AdminItemsDefaultContentType : Function1<Oczekujacy, Any?> {
    public override fun invoke(it: Oczekujacy): Any? {
        return null
    }
}
