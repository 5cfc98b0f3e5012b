/*
 * Turns the set-remote-description callbacks into a coroutine resumption with Unit on success.
 */
package pl.elraren.mhphone

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class UstawZdalnyObserver(private val c: CancellableContinuation<Unit>) : ProstySdp() {
    override fun onSetSuccess() { c.resume(Unit) }
    /**
     * A null error text becomes "setRemote", so the exception always carries a message.
     */
    override fun onSetFailure(blad: String?) { c.resumeWithException(IllegalStateException(blad ?: "setRemote")) }
}
