package com.zendelix.showcase.framework.icons

import android.content.Context
import android.location.Location
import com.zendelix.alpenverein.R
import com.zendelix.geocoding.GeoAddress
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import java.util.Locale
import kotlin.math.abs

fun Location.toApiLocation(): ApiLocation = ApiLocation(latitude, longitude, if (hasAltitude()) altitude else null)

/**
 * The position as an Android location, with its altitude where it has one.
 */
fun ApiLocation.asAndroidLocation(): Location = Location("api").also {
    it.latitude = latitude
    it.longitude = longitude
    if (hasAltitude()) it.altitude = altitude
}

/**
 * The number with [decimals] digits after the point, "12.35" for 12.345 and 2.
 */
fun Double.asRoundedString(decimals: Int = 0): String = String.format(Locale.ROOT, "%.${decimals}f", this)

/**
 * Builders of the path objects, or of new ones where there are none.
 */
fun TourPath?.safeBuilder(): TourPath.Builder = this?.newBuilder() ?: TourPath.builder()

fun TourPath.Meta?.safeBuilder(): TourPath.Meta.Builder = this?.newBuilder() ?: TourPath.Meta.builder()

fun Segment.Meta?.safeBuilder(): Segment.Meta.Builder = this?.newBuilder() ?: Segment.Meta.builder()

fun Routing?.safeBuilder(): Routing.Builder = this?.newBuilder() ?: Routing.builder()

fun GeoAddress.toAddress(): Address = Address.builder()
    .set("street", street)
    .set("housenumber", housenumber)
    .set("zipcode", zipcode)
    .set("town", town)
    .set("country", country)
    .setAddressCounty(county)
    .setAddressState(state)
    .setAddressTitle(title)
    .build()

/**
 * The position in decimal degrees, "47.26800, 11.39300".
 */
fun ApiLocation.toDisplayString(context: Context): String =
    String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)

/**
 * The position in decimal degrees, without a title.
 */
fun ApiLocation.toDefaultCoordinateItems(): List<CoordinatesItem> = listOf(
    CoordinatesItem.builder()
        .type(CoordinatesItem.Type.DECIMAL)
        .value(String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude))
        .build()
)

/**
 * The position in decimal degrees and in degrees, minutes and seconds, each with its title.
 */
fun ApiLocation.toCoordinateItems(context: Context): List<CoordinatesItem> = listOf(
    CoordinatesItem.builder()
        .type(CoordinatesItem.Type.DECIMAL)
        .title(context.getString(R.string.coordinates_decimal))
        .value(toDisplayString(context))
        .build(),
    CoordinatesItem.builder()
        .type(CoordinatesItem.Type.DMS)
        .title(context.getString(R.string.coordinates_dms))
        .value("${dms(latitude, 'N', 'S')} ${dms(longitude, 'E', 'W')}")
        .build()
)

private fun dms(degrees: Double, positive: Char, negative: Char): String {
    val seconds = Math.round(abs(degrees) * 36000.0) / 10.0
    return String.format(
        Locale.ROOT, "%d°%02d'%04.1f\"%c",
        (seconds / 3600).toInt(), ((seconds % 3600) / 60).toInt(), seconds % 60, if (degrees < 0) negative else positive
    )
}

/**
 * One line per item, "title: value" where the item has a title, joined by [separator].
 */
fun List<CoordinatesItem>.formattedCoordinateString(context: Context, separator: String): String =
    joinToString(separator) { item -> item.title?.let { "$it: ${item.value.orEmpty()}" } ?: item.value.orEmpty() }
