// Stand-in for Play services' Task (Google's own repository, not served here), with the members
// that the ML Kit stand-in and SkanerEkran use: a finished result whose listeners run on the main
// thread, as Task's default executor does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) naGlownym { listener.onSuccess(result as T) }
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { naGlownym { listener.onComplete(this) } }

    private fun naGlownym(blok: () -> Unit) { Handler(Looper.getMainLooper()).post(blok) }

    companion object {
        fun <T> gotowe(wynik: T) = Task(wynik, null)
        fun <T> blad(e: Exception) = Task<T>(null, e)
    }
}
