package com.quatetia.journal.base

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * This class is base for all view models.
 *
 */
abstract class BaseViewModel<T> : ViewModel() {


    /**
     * Replaced on every execute because a cancelled Job cannot start new children.
     */
    private var parentJob = Job()

    /**
     * This is used for a background thread, default to [Dispatchers.IO]
     */
    var backgroundContext = Dispatchers.IO

    /**
     * This is used for delivering results, default to [Dispatchers.Main]
     */
    var foregroundContext = Dispatchers.Main

    /**
     * Implement a long running process on background thread.
     */
    protected abstract suspend fun executeOnBackground(): T

    /**
     * Runs [executeOnBackground] on [backgroundContext] and passes the outcome to the callbacks set in [block].
     */
    fun execute(block: Request<T>.() -> Unit) {
        Request<T>().apply(block).run {
            // Remove previous subscription
            unsubscribe()
            parentJob = Job()

            // Runs on foregroundContext, so the callbacks run there and only executeOnBackground
            // is moved off it.
            CoroutineScope(foregroundContext + parentJob).launch {
                try {
                    val result = withContext(backgroundContext) {
                        executeOnBackground()
                    }
                    // The overload is chosen by static type, so this goes to onComplete.
                    invoke(result)
                } catch (cancelException: CancellationException) {
                    Timber.e(cancelException,"cancelException")
                    invoke(cancelException)
                } catch (exception: Exception) {
                    Timber.e("exception ${exception.localizedMessage}")
                    invoke(exception)
                }
            }


        }
    }

    fun unsubscribe() {
        parentJob.apply {
            cancelChildren()
            cancel()
        }
    }

    /**
     * Each callback is optional, and an unset one drops that outcome. Setting a callback twice
     * keeps only the last block.
     */
    class Request<T> {
        private var onComplete: (T.() -> Unit)? = null
        private var onError: (Throwable.() -> Unit)? = null
        private var onCancel: (CancellationException.() -> Unit)? = null

        fun onComplete(block: T.() -> Unit) {
            onComplete = block
        }

        fun onError(block: Throwable.() -> Unit) {
            onError = block
        }

        fun onCancel(block: CancellationException.() -> Unit) {
            onCancel = block
        }

        operator fun invoke(result: T) {
            onComplete?.invoke(result)
        }

        operator fun invoke(throwable: Throwable) {
            onError?.invoke(throwable)
        }

        operator fun invoke(cancellationException: CancellationException) {
            onCancel?.invoke(cancellationException)
        }

    }
}
