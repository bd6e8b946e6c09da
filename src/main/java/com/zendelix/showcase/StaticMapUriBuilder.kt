package com.zendelix.showcase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import java.io.IOException
import java.net.URL

/**
 * The address of the static map picture of some bounds in a map style, served by the map image
 * host (the API server). Glide loads it as a PluggableBitmapData through [Loader], in the size of
 * the view.
 */
object StaticMapUriBuilder {

    @JvmStatic
    fun buildUri(context: Context, mapStyle: MapConfiguration.BaseMap, bounds: LatLngBounds): Uri =
        Uri.parse(
            UriBuilder(OAX(context.applicationContext).configuration.apiServer.value)
                .appendPath("staticmap").appendPath("bounds")
                .appendQueryParameter("bbox", listOf(bounds.lonWest, bounds.latSouth, bounds.lonEast, bounds.latNorth).joinToString(","))
                .appendQueryParameter("style", mapStyle.getName())
                .build().toString()
        )

    /**
     * Fetches the pictures of [buildUri] in the size asked for (640 × 320 where Glide gives none).
     */
    object Loader : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

        override fun canLoad(pluggableBitmapData: PluggableBitmapData) = pluggableBitmapData.uri.contains("/staticmap/bounds?")

        override fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>) {
            val url = Uri.parse(pluggableBitmapData.uri).buildUpon()
                .appendQueryParameter("width", (width.takeIf { it > 0 } ?: 640).toString())
                .appendQueryParameter("height", (height.takeIf { it > 0 } ?: 320).toString())
                .build().toString()
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            resultListener.onResult(bitmap)
        }

        override fun cancel() {}
    }
}
