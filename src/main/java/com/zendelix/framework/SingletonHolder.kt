package com.zendelix.framework

/**
 * The base of a companion that keeps one instance of its class, made at the first call from the
 * argument given then (anew only if a later call gives another argument, such as another
 * Application).
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    private var instance: Pair<A, T>? = null

    @Synchronized
    operator fun get(argument: A): T =
        instance?.takeIf { it.first == argument }?.second ?: creator(argument).also { instance = argument to it }
}
