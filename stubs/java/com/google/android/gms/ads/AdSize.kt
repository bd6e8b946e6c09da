// Stand-in for the Mobile Ads SDK: the banner sizes the app asks for (width x height in dp); the stand-in answers no ad in any size.
package com.google.android.gms.ads

class AdSize private constructor(val width: Int, val height: Int) {

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
