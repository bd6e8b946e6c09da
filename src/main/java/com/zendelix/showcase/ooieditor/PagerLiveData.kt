package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.paging.Pager

/**
 * The items of a pager, page by page: the first page loads when the data gets an observer,
 * [loadNextPage] adds the next. The repository broadcasts that match [ignoreActions] do not
 * reload the list; they go to [handleAction] while the data is observed.
 */
abstract class PagerLiveData<T>(
    application: Application,
    private val pageSize: Int,
    private val ignoreActions: Array<IntentFilter> = emptyArray()
) : LiveData<List<T>>() {

    /** A repository broadcast. */
    class Action(val intent: Intent)

    private val oax = OAX(application)
    private val broadcasts = LocalBroadcastManager.getInstance(application)
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = handleAction(Action(intent))
    }
    private var pager: Pager<T>? = null
    private var loading = false

    val hasNextPage: Boolean get() = pager?.hasNextPage ?: true

    abstract fun handleAction(action: Action)

    abstract fun loadPager(oax: OAX, pageSize: Int, reset: Boolean, listener: (Pager<T>) -> Unit)

    override fun onActive() {
        ignoreActions.forEach { broadcasts.registerReceiver(receiver, it) }
        if (pager == null) reload()
    }

    override fun onInactive() {
        broadcasts.unregisterReceiver(receiver)
    }

    /** Starts again from the first page. */
    fun reload() {
        loading = false
        loadPager(oax, pageSize, true) { pager = it; loading = false; value = emptyList(); loadNextPage() }
    }

    fun loadNextPage() {
        val pager = pager ?: return
        if (loading || !pager.hasNextPage) return
        loading = true
        pager.nextPage().async { page ->
            if (pager !== this.pager) return@async
            loading = false
            if (page != null) value = pager.items.toList()
        }
    }
}
