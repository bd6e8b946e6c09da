package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * The base of the map screens' view models: a client of the SDK, the loading state, the area to
 * show once something is loaded, and the snippets of contents the screen shows.
 */
open class MapViewModel(application: Application) : AndroidViewModel(application) {

    val oax: OAX by lazy { OAX(application) }

    val statusLiveData = MutableLiveData<TrackLoadingState>()

    val loadingEventLiveData = MutableLiveData<BoundingBoxState>()

    val ooiSnippets: MutableList<OoiSnippet> = mutableListOf()

    enum class TrackLoadingState { IDLE, BUSY, ERROR }

    /**
     * The area to move the map to, or else the point to move it to.
     */
    class BoundingBoxState(val bbox: BoundingBox?, val location: ApiLocation? = null)
}
