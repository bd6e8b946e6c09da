/*
 * Gives subclasses an OAX instance, made from the application context in onCreate and cancelled in
 * onDestroy.
 */
package com.zendelix.showcase.support

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

/**
 * Fragment with OAX support.
 */
open class OaxFragment : BaseFragment() {

    /**
     * Reading it before onCreate throws, because the lateinit value is not set yet.
     */
    lateinit var oa: OAX
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        oa.cancel()
    }
}
