/*
 * Decides from string-named app resources whether AdMob is active and supplies banner unit ids.
 * Ads count as enabled only when the bool flag and the app-id string both resolve, the flag is
 * true and the id is not empty. initialize starts the Mobile Ads SDK only in that case.
 * getBannerIds rechecks the same condition before it reads the matching string array.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.zendelix.showcase.framework.AdMobUtils
import com.zendelix.showcase.framework.ResourceLookup

object AdsManager {

    @JvmStatic
    fun initialize(application: Application) {
        if (isAdsEnabled(application)) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(application)
        }
    }

    /**
     * A resource id of 0 is treated as missing. The short-circuit order makes sure getBoolean and
     * getString are never called with that id.
     */
    fun isAdsEnabled(context: Context): Boolean {
        val enablePropertyId = ResourceLookup.getResourceId(
            context,
            "firebase__admob__enabled",
            "bool"
        )
        val stringPropertyId = ResourceLookup.getResourceId(
            context,
            "firebase__admob__app_id",
            "string"
        )
        if (enablePropertyId == 0
            || stringPropertyId == 0
            || !context.resources.getBoolean(enablePropertyId)
            || context.resources.getString(stringPropertyId).isEmpty()
        ) {
            return false
        }
        return true
    }

    fun getBannerIds(context: Context, bannerType: AdMobUtils.BannerType): Array<String>? {
        // EXTERNAL and EXTERNAL_SMALL read the same array resource.
        val propertyName = when (bannerType) {
            AdMobUtils.BannerType.EXTERNAL,
            AdMobUtils.BannerType.EXTERNAL_SMALL -> "firebase__admob__banner_id_external"
            AdMobUtils.BannerType.ZENDELIX_INTERNAL -> "firebase__admob__banner_id_internal"
            AdMobUtils.BannerType.DISCOVER -> "firebase__admob__banner_id_discover"
        }
        // Returns null when ads are disabled, the array resource is missing or it has no entries,
        // so callers never receive an empty array.
        if (!isAdsEnabled(context)) {
            return null
        }
        val propertyId = ResourceLookup.getResourceId(context, propertyName, "array")
        if (propertyId == 0) {
            return null
        }
        val bannerIds = context.resources.getStringArray(propertyId)
        if (bannerIds.isEmpty()) {
            return null
        }
        return bannerIds
    }

}
