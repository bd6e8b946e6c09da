package com.zendelix.showcase.ooieditor

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.SingletonHolder
import com.zendelix.showcase.offline.OfflineMapFiles

/**
 * The offline downloads stored in the app, as the files say: done or still running.
 */
class DownloadCounter private constructor(private val context: Context) : MutableLiveData<DownloadCounter.Downloads>(downloads(context)) {

    class Downloads(private val downloaded: Set<String>, private val downloading: Set<String>) {
        fun isDownloaded(id: String) = id in downloaded
        fun isDownloading(id: String) = id in downloading
        fun count() = downloaded.size + downloading.size
    }

    /**
     * Reads the downloads anew; from any thread.
     */
    fun refresh() = postValue(downloads(context))

    /**
     * Counts the downloads anew for a new user of the counter.
     */
    fun start() = refresh()

    /**
     * A user of the counter is done with it; the counter holds no listeners or files open, so
     * nothing is released.
     */
    fun dispose() {}

    companion object {
        private val holder = SingletonHolder(::DownloadCounter)

        @JvmStatic
        fun getInstance(context: Context): DownloadCounter = holder.get(context.applicationContext)

        private fun downloads(context: Context): Downloads {
            val (done, running) = OfflineMapFiles.maps(context).partition(OfflineMapFiles::isDownloaded)
            return Downloads(done.map { it.name }.toSet(), running.map { it.name }.toSet())
        }
    }
}
