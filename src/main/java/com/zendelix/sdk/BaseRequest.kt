package com.zendelix.sdk

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A request that runs only when asked: `sync` blocks and returns the result, `async` runs it in
 * its scope and hands the result to the listener on the main thread. A failure gives null.
 */
abstract class BaseRequest<T>(val scope: CoroutineScope? = null) {

    protected abstract fun load(): T?

    fun sync(): T? = try {
        load()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    @Volatile
    private var job: Job? = null

    fun async(listener: ResultListener<T>?) {
        job = (scope ?: defaultScope).launch(Dispatchers.IO) {
            val result = sync()
            withContext(Dispatchers.Main) { listener?.onResult(result) }
        }
    }

    /**
     * Stops the running async load: its listener is not told.
     */
    fun cancel() {
        job?.cancel()
    }

    private companion object {
        val defaultScope = CoroutineScope(SupervisorJob())
    }
}

/**
 * A request whose result is turned into another. The block gets the result as the request's type;
 * a missing result reaches it as null, and a block that fails on it gives null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any, R> BaseRequest<T>.transform(block: (T) -> R?): BaseRequest<R> {
    val source = this
    return object : BaseRequest<R>(scope) {
        override fun load(): R? = (block as (T?) -> R?)(source.sync())
    }
}

/**
 * A request that runs the request made from this one's result.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any, R> BaseRequest<T>.chain(block: (T) -> BaseRequest<R>): BaseRequest<R> {
    val source = this
    return object : BaseRequest<R>(scope) {
        override fun load(): R? = (block as (T?) -> BaseRequest<R>)(source.sync()).sync()
    }
}

/**
 * A request whose result, which may be missing, is turned into another.
 */
fun <T : Any, R> BaseRequest<T>.transformOptional(block: (T?) -> R?): BaseRequest<R> = transform(block)

/**
 * A request that runs this one, then the one made from its result (missing or not), and gives
 * both results as a pair.
 */
fun <T, R> BaseRequest<T>.chainCombineOptional(block: (T?) -> BaseRequest<R>): BaseRequest<Pair<T?, R?>> {
    val source = this
    return object : BaseRequest<Pair<T?, R?>>(scope) {
        override fun load(): Pair<T?, R?> {
            val first = source.sync()
            return first to block(first).sync()
        }
    }
}
