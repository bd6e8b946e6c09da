package com.zendelix.showcase.content.verbose.details

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * What a detail sub-page loads besides the content itself.
 */
class DetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val oa = OAX(application)

    /** The coming dates' availability of the hut or lodging; null while unknown or on failure. */
    fun loadAvailability(id: String, type: OoiType): LiveData<List<Availability>?> {
        val result = MutableLiveData<List<Availability>?>()
        oa.contents().loadAvailability(id, type).async { result.value = it }
        return result
    }

    override fun onCleared() {
        oa.cancel()
    }
}
