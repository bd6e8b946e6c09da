// Stand-in for the Mobile Ads SDK: an ad request with its custom targeting, kept readable; the stand-in answers no ad to it.
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor(customTargeting: Map<String, String>) {

    /** The targeting asked for, in the order it was added; a later value for a key replaces the earlier one. */
    val customTargeting: Map<String, String> = java.util.Collections.unmodifiableMap(LinkedHashMap(customTargeting))

    override fun toString(): String = "AdManagerAdRequest(customTargeting=$customTargeting)"

    class Builder {
        private val targeting = LinkedHashMap<String, String>()

        fun addCustomTargeting(key: String, value: String): Builder {
            targeting[key] = value
            return this
        }

        fun build(): AdManagerAdRequest = AdManagerAdRequest(targeting)
    }
}
