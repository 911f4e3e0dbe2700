package com.pelriza.searchlight.decode.parser

import android.util.Log

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Observer decorator which takes lambda function that produces sequence which would be added
 * if [predicate] returns "true" for the first item. It is emitted right before that item.
 */
class AddSequenceBeforeFirstIf<T : Any>(
    val observer: Observer<in T>,
    val predicate: Predicate<T>,
    val listFunction: (item: T) -> List<T>
) : Observer<T> {

    /**
     * Ensures only the very first item is tested against the predicate, even under concurrent
     * calls.
     */
    private val firstRequest = AtomicBoolean(true)

    override fun onComplete() {
        observer.onComplete()
    }

    override fun onNext(item: T) {
        // The predicate runs only on the first item; if it fails, nothing is ever prepended.
        if (firstRequest.compareAndSet(true, false) && (predicate.test(item))) {
            Timber.d("AddSequence -> true")
            val list = listFunction.invoke(item)
            // Exceptions from emitting the added items are logged and swallowed, and the
            // triggering item is still passed on below.
            synchronized(list) {
                try {
                    list.forEach {
                        Timber.d("ListFunction - Adding: $it")
                        observer.onNext(it)
                    }
                } catch (e: Exception) {
                    Log.e("Exception", "Exception occurred while using list function", e)
                }
            }
        }
        observer.onNext(item)
    }

    override fun onSubscribe(d: Disposable) {
        observer.onSubscribe(d)
    }

    override fun onError(e: Throwable) {
        observer.onError(e)
    }
}
