package com.zendelix.showcase

import com.zendelix.alpenverein.R

/**
 * The app's resource ids that views read by index.
 */
object ResourceIds {
    object Styleable {
        /**
         * Index 0 the position, 1 the banner type, 2 whether the banner is small.
         */
        @JvmField
        val AdMobView: IntArray = R.styleable.AdMobView
    }
}
