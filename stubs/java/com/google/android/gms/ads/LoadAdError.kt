// Stand-in for the Mobile Ads SDK: the error a load reports; the stand-in answers no ad, so every load ends with one.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {

    override fun toString(): String = "LoadAdError(code=$code, message=$message)"

    companion object {
        /** The request could not be made, e.g. no ad unit id was set. */
        const val ERROR_CODE_INVALID_REQUEST = 1

        /** The request was fine but no ad is available ("no fill"). */
        const val ERROR_CODE_NO_FILL = 3
    }
}
