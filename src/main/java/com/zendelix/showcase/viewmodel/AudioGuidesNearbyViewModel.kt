package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The audio guides of a nearby list, loaded whole through the SDK by their ids.
 */
class AudioGuidesNearbyViewModel(application: Application) : AndroidViewModel(application), DetailedOoiList<OoiDetailed> {

    private val guides = MutableLiveData<List<OoiDetailed>?>()
    private var loaded: List<String>? = null

    override val items: LiveData<List<OoiDetailed>?> = guides

    override fun load(ids: List<String>, count: Int) {
        val wanted = if (count < 0) ids else ids.take(count)
        // The same ids again: what is loaded is told once more.
        if (wanted == loaded && guides.value != null) return run { guides.value = guides.value }
        loaded = wanted
        OAX(getApplication()).contents().loadOois(wanted, null).async { oois ->
            if (wanted != loaded) return@async
            // The server leaves out ids it doesn't know; the rest keep the order of the ids.
            guides.value = oois?.sortedBy { wanted.indexOf(it.id) }
        }
    }
}
