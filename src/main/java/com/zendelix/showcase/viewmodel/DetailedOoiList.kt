package com.zendelix.showcase.viewmodel

import androidx.lifecycle.LiveData

/**
 * Whole contents by their ids, for a list.
 */
interface DetailedOoiList<T> {

    /** The loaded contents in the order of their ids; null after a failed load. */
    val items: LiveData<List<T>?>

    /** Loads the contents of the first count ids (all for a negative count). */
    fun load(ids: List<String>, count: Int)
}
