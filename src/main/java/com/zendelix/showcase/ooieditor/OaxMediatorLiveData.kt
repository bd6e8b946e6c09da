package com.zendelix.showcase.ooieditor

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.OAX

/**
 * A LiveData made from other sources, with a client of the SDK whose requests it can cancel.
 */
open class OaxMediatorLiveData<T>(private val application: Application) : MediatorLiveData<T>() {

    private val oax by lazy { OAX(application) }

    fun oax(): OAX = oax
}
