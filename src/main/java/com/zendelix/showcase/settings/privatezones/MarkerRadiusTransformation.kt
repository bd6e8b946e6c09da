/*
 * A Glide bitmap transformation that paints a translucent circle for a zone's radius and a marker
 * at the center of a static map image. The constructor's bounds and radius turn meters into
 * pixels, and both feed the disk cache key, so images for different zones or radii are cached
 * apart.
 */
package com.zendelix.showcase.settings.privatezones

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.alpenverein.R
import java.security.MessageDigest

class MarkerRadiusTransformation(
        private val context: Context,
        bounds: LatLngBounds,
        radiusInMeter: Float
) : BitmapTransformation() {

    private val bounds: LatLngBounds = bounds
    private val radiusInMeter: Float = radiusInMeter

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID)
        messageDigest.update("${bounds.center}-$radiusInMeter".toByteArray(Key.CHARSET))
    }

    /**
     * The circle is scaled by the ratio of the radius to the distance from the bounds' center to
     * the middle of their north edge, which is the map's half-height in meters. For example, a 400
     * px tall map, a 1000 m radius and a 1100 m half-height give 200 × 0.909 ≈ 182 px.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val targetX = outWidth / 2f
        val targetY = outHeight / 2f

        val radiusYInPixel = toTransform.height / 2f
        val centerPoint = LatLng(bounds.latNorth, bounds.lonWest + bounds.longitudeSpan / 2)
        val pixelInMeter = radiusInMeter / bounds.center.distanceTo(centerPoint)
        val scaledRadius = radiusYInPixel * pixelInMeter.toFloat()

        // Drawing goes into a pooled ARGB_8888 bitmap of the requested output size, with the
        // source copied in unscaled at the top-left.
        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(toTransform, 0f, 0f, null)

        val paint = Paint().apply {
            style = Paint.Style.FILL
            // An alpha of 60 out of 255 keeps the map visible under the circle.
            color = androidx.core.graphics.ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.private_zone_radius), 60)
        }
        canvas.drawCircle(targetX, targetY, scaledRadius, paint)

        // The marker is drawn last, so it sits on top of the circle, with its own middle at the
        // output center.
        val maker = BitmapFactory.decodeResource(context.resources, R.drawable.mapbox_marker_icon_default, null)
        canvas.drawBitmap(maker, targetX - (maker.width / 2f), targetY - (maker.height / 2f), null)

        return result
    }

    companion object {
        /**
         * Written first into every disk cache key for this transformation, ahead of the center and
         * radius.
         */
        private val ID = "com.zendelix.showcase.settings.privatezones.EditPrivateZonesPreferenceModuleFragment.MarkerRadiusTransformation".toByteArray(Key.CHARSET)
    }
}
