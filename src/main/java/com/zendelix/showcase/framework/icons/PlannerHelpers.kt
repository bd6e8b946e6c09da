/*
 * Gives code that works with SDK objects its builders and conversions: SafeBuilders hands out a
 * builder seeded from an existing object, or an empty one where it is null; LocationConverter maps
 * positions and addresses between Android, the SDK and the geocoder; and newBuilder lets a snippet
 * be copied with changes while keeping its class.
 */
package com.zendelix.showcase.framework.icons

import android.content.Context
import com.zendelix.geocoding.GeoAddress
import com.zendelix.geocoding.GeoPoint
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.verbose.ClientEdit
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder

/**
 * The user lets the tour sync with the platform.
 */
val Tour.isTourSyncAllowed: Boolean get() = SyncUtils.isAllowedToSync(this)

/**
 * Builders of the objects given, or of new ones where none is given.
 */
object SafeBuilders {
    // Delegates to the Routing? extension, so null gets a fresh Routing builder.
    @JvmStatic
    fun build(routing: Routing?): Routing.Builder = routing.safeBuilder()

    @JvmStatic
    fun textsBuilder(texts: Texts?): Texts.Builder = texts?.newBuilder() ?: Texts.builder()

    @JvmStatic
    fun newBuilder(path: com.zendelix.sdk.objects.geojson.edit.TourPath?) = path.safeBuilder()

    @JvmStatic
    fun clientEdit(clientEdit: ClientEdit?): ClientEdit.Builder = clientEdit?.newBuilder() ?: ClientEdit.builder()

    @JvmStatic
    fun ratingInfoBuilder(ratingInfo: RatingInfo?): RatingInfo.Builder = ratingInfo?.newBuilder() ?: RatingInfo.builder()
}

/**
 * Positions and addresses between the SDK and the geocoder.
 */
object LocationConverter {
    @JvmStatic
    fun toApiLocation(location: android.location.Location): ApiLocation = location.toApiLocation()

    /**
     * An altitude of NaN means there is none, so it reaches the geo point as null.
     */
    @JvmStatic
    fun toGeoPoint(location: ApiLocation): GeoPoint =
        GeoPoint(location.latitude, location.longitude, location.altitude.takeUnless { it.isNaN() })

    @JvmStatic
    fun toAddress(address: GeoAddress): Address = address.toAddress()

    /**
     * The text is the position in decimal degrees, with five digits after the point for each.
     */
    @JvmStatic
    fun toDisplayString(location: ApiLocation, context: Context): String = location.toDisplayString(context)
}

/**
 * A builder of a changed copy of the snippet, of the snippet's own class.
 */
fun OoiSnippet.newBuilder(): SnippetCopyBuilder = SnippetCopyBuilder(json, javaClass)

/**
 * The lambda given to the base builder reads a JSON tree into an instance of type with the SDK's
 * shared validating mapper, so a copy comes back as the snippet's own class.
 */
class SnippetCopyBuilder(json: ObjectNode, type: Class<out OoiSnippet>) :
    OoiSnippetBuilder<SnippetCopyBuilder, OoiSnippet>(json, { ObjectMappers.getSharedValidatingMapper().treeToValue(it, type) })
