package com.zendelix.showcase.ooieditor

import android.content.Context

/**
 * Figures on the offline downloads, read from the download counter.
 */
object DownloadStatistics {

    /** How many downloads the app holds, finished or running; null before the counter has read them. */
    @JvmStatic
    fun count(context: Context): Int? = DownloadCounter.getInstance(context).value?.count()
}
