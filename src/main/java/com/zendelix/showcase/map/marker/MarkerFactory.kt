/*
 * Draws map marker bitmaps onto a Canvas. Some are standalone shapes: the location dot, the
 * start/finish disc and the ring. Others are decorations drawn around a source image. renderIcon
 * picks a renderer by MapIcon subtype. Each renderer takes a square bitmap of getIconSize pixels
 * from a Glide BitmapPool and paints a coloured background, pin or text over the source.
 * MarkerTransformation runs this inside Glide loads and caches the result under a key built from
 * the icon, while createMarkerBitmap runs the same renderers with no source image. getAnchorOffset
 * turns a snippet's icon group and anchor name into a vertical pixel offset.
 */
package com.zendelix.showcase.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.buddybeacon.BuddyBeaconStatus
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.icons.BitmapUtils
import java.security.MessageDigest
import kotlin.math.roundToInt

object MarkerFactory {

    /**
     * The when has no else branch, so every MapIcon subtype must be listed and a new subtype will
     * not compile until it gets a branch. DotIcon and FixedSizeIcon yield null. For LabelIcon,
     * BadgeIcon, PinIcon and LargeBadgeIcon the string passed on is the icon's colour, while
     * CircleIcon passes its text. PinIcon also passes its secondary colour, which drives the
     * status dot.
     */
    private fun renderIcon(context: Context, mapIcon: MapIcon, pool: BitmapPool, bitmap: Bitmap?): Bitmap? {
        return when (mapIcon) {
            is LabelIcon -> renderBadge(context, mapIcon, pool, mapIcon.color(), bitmap)
            is BadgeIcon -> renderSquareBadge(context, mapIcon, pool, mapIcon.color(), bitmap)
            is PinIcon -> renderPin(context, mapIcon, pool, mapIcon.color(), mapIcon.secondaryColor(), bitmap)
            is LargeBadgeIcon -> renderLargeBadge(context, mapIcon, pool, mapIcon.color(), bitmap)
            is CircleIcon -> renderLabel(context, mapIcon, pool, mapIcon.text(), bitmap)
            is DotIcon, is FixedSizeIcon -> null
        }
    }

    @JvmStatic
    fun createLocationDot(context: Context, @ColorRes fillColorRes: Int = R.color.oa_gray_3f): Bitmap {
        // Radii are rounded to whole pixels so the circles sit on the pixel grid. For example,
        // 25dp at density 2 gives 50px, so the radius is 25 and the inner radius is 12.5, which
        // rounds to 13.
        val width = DimensionUtils.dpToPx(context, 25f)
        val radius = (width / 2f).roundToInt().toFloat()
        val innerRadius = (radius / 2f).roundToInt().toFloat()

        val pool = OAGlide.get(context).bitmapPool
        // The bitmap comes from the shared pool instead of a fresh allocation and is handed to the
        // caller to keep.
        val bitmap = pool.get(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, fillColorRes)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        // Setting alpha after the colour overrides the resource's own alpha, giving a faint outer
        // halo. Alpha is set back to 255 before the solid inner disc is drawn, so the two-step
        // order matters.
        paint.alpha = 50
        canvas.drawCircle(radius, radius, radius, paint)

        paint.alpha = 255
        canvas.drawCircle(radius, radius, innerRadius, paint)

        // The white 2dp stroke is centred on the inner disc's edge, so half of it overlaps the
        // disc and half lies on the halo.
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white)
        paint.strokeWidth = DimensionUtils.dpToPx(context, 2f).toFloat()
        canvas.drawCircle(radius, radius, innerRadius, paint)

        return bitmap
    }

    @JvmStatic
    fun createStartFinishMarker(context: Context,
                                isStart: Boolean = false,
                                @ColorRes fillColorRes: Int = R.color.oa_gray_3f,
                                @ColorRes tintColorRes: Int = com.zendelix.navigation.R.color.oa_white): Bitmap {
        val width = DimensionUtils.dpToPx(context, 20f)
        val radius = (width / 2f).roundToInt().toFloat()

        val pool = OAGlide.get(context).bitmapPool
        val bitmap = pool.get(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, fillColorRes)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        // This forces the disc fully opaque even if the fill colour resource carries its own
        // alpha.
        paint.alpha = 255
        val tintColor = ContextCompat.getColor(context, tintColorRes)
        canvas.drawCircle(radius, radius, radius, paint)

        if (isStart) {
            val textPaint = Paint().apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                color = tintColor
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
            val text = "S"
            val bounds = Rect()

            // BitmapUtils.fitTextSize is given the radius as its target, and the size is then
            // reduced by one more pixel before the glyph bounds are measured.
            BitmapUtils.fitTextSize(textPaint, text, radius)
            textPaint.textSize -= 1
            textPaint.getTextBounds(text, 0, text.length, bounds)

            // The baseline is pushed down by half the measured glyph height so the letter is
            // centred on the disc vertically. For example, a bounds height of 15 gives 7 by
            // integer division, so the baseline sits at radius + 7.
            canvas.drawText(text, radius, bounds.height() / 2 + radius, textPaint)
        } else {
            val defaultIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_finish)
            val tinted = BitmapUtils.tint(defaultIcon, tintColor)

            // The flag is scaled to 1.5 times the radius and centred. With a radius of 20 it
            // becomes 30px and is drawn with its left edge at 20 - 15 = 5.
            val resizedSize = (radius * 1.5).toInt()
            val resized = BitmapUtils.resize(tinted, resizedSize, resizedSize)
            canvas.drawBitmap(resized, radius - resized.width / 2, radius - resized.height / 2, null)
        }

        return bitmap
    }

    /**
     * size is in pixels. The grey stroke circle uses radius - strokeWidth so the whole stroke
     * stays inside the bitmap. With size 30 and a 2px stroke, the radius is 15, the stroke circle
     * is 13, and the stroke covers 12 to 14.
     */
    @JvmStatic
    fun createRingMarker(context: Context, size: Float): Bitmap {
        val strokeWidth = DimensionUtils.dpToPx(context, 1f).toFloat()
        val radius = (size / 2f).roundToInt().toFloat()

        val pool = OAGlide.get(context).bitmapPool
        val fullSize = size.toInt()
        val bitmap = pool.get(fullSize, fullSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        canvas.drawCircle(radius, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        paint.strokeWidth = strokeWidth
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint)

        return bitmap
    }

    /**
     * Returns null when no source image is given, so a CircleIcon built by createMarkerBitmap has
     * no bitmap. A source larger than the icon size in either dimension is squeezed into an
     * iconSize square without keeping its aspect ratio and without filtering. Smaller sources keep
     * their own size, and the pooled output matches that size. White 20sp text is centred
     * horizontally with its baseline at height / 1.3, so a 100px icon puts it at about 76.9px.
     */
    private fun renderLabel(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, bitmap: Bitmap?): Bitmap? {
        bitmap ?: return null

        val iconSize = getIconSize(context, mapIcon)

        val formattedBitmap = if (bitmap.width > iconSize || bitmap.height > iconSize) {
            Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)
        } else {
            bitmap
        }

        val iconBitmap = pool.get(formattedBitmap.width, formattedBitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            isAntiAlias = true
        }
        val canvas = Canvas(iconBitmap)
        canvas.drawBitmap(formattedBitmap, 0f, 0f, paint)

        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, context.resources.displayMetrics)
        canvas.drawText(text, canvas.width / 2f, canvas.height / 1.3f, paint)

        return iconBitmap
    }

    /**
     * text is a colour string, and the badge falls back to colorAccent when ColorUtils cannot
     * parse it. The rounded square fills the whole icon. The source image, if present, is scaled
     * into the central box from 15% to 85% of each side. For an 80px icon that box runs from 12 to
     * 68.
     */
    private fun renderBadge(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, bitmap: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)

        val color = ColorUtils.parseOrDefault(text, ContextCompat.getColor(context, com.zendelix.navigation.R.color.colorAccent))
        val cornerRadius = DimensionUtils.dpToPx(context, 3f).toFloat()

        val iconBitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        paint.color = color
        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius, cornerRadius, paint)

        bitmap?.let {
            val start = 0.15f
            val end = 0.85f
            canvas.drawBitmap(it, null, RectF(canvas.width * start, canvas.height * start, canvas.width * end, canvas.height * end), paint)
        }

        return iconBitmap
    }

    /**
     * Draws the same 3dp-rounded square with the source image inset to 15%–85%, using the parsed
     * colour or colorAccent.
     */
    private fun renderSquareBadge(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, bitmap: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)

        val color = ColorUtils.parseOrDefault(text, ContextCompat.getColor(context, com.zendelix.navigation.R.color.colorAccent))
        val cornerRadius = DimensionUtils.dpToPx(context, 3f).toFloat()

        val iconBitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        paint.color = color
        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius, cornerRadius, paint)

        bitmap?.let {
            val start = 0.15f
            val end = 0.85f
            canvas.drawBitmap(it, null, RectF(canvas.width * start, canvas.height * start, canvas.width * end, canvas.height * end), paint)
        }

        return iconBitmap
    }

    /**
     * text is the accent colour and statusString is the status dot colour; each falls back to a
     * default when unparsable. Worked case: a 120px icon with a 6px stroke gives pinTop 84, a
     * centre at (60, 42) and a circle radius of 39. The radius is reduced by half the stroke so
     * the outline drawn later stays inside the top of the bitmap.
     */
    private fun renderPin(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, statusString: String, bitmap: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)

        val accentColor = ColorUtils.parseOrDefault(text, ContextCompat.getColor(context, com.zendelix.navigation.R.color.colorAccent))
        val pinStrokeWidth = DimensionUtils.dpToPx(context, 3f).toFloat()

        val iconBitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        paint.color = accentColor
        // the circle fills the upper 70 % of the icon, the pin tip starts below it
        val pinTop = canvas.height * 0.7f
        val centerX = canvas.width / 2f
        val centerY = pinTop / 2f
        val halfStroke = pinStrokeWidth / 2f
        val circleRadius = centerY - halfStroke

        // Circle
        canvas.drawCircle(centerX, centerY, circleRadius, paint)
        bitmap?.let {
            // SRC_IN keeps the image only where the accent disc was already drawn, which clips a
            // square source to the circle. That is why the disc must be drawn first.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(it, null, RectF(
                    centerX - circleRadius,
                    centerY - circleRadius,
                    centerX + circleRadius,
                    centerY + circleRadius), paint)
        }

        // Pin
        val pinStroke = Paint().apply {
            color = accentColor
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = pinStrokeWidth
        }

        // The tip triangle is 5% of the height. At 120px it is 6px tall, runs from x 57 to 63 at y
        // 84, and points down to (60, 87). It is stroked, not filled, and the circle outline is
        // drawn afterwards over the clipped image's edge.
        val pinHeight = canvas.height * 0.05f
        val dist = pinHeight / 2f
        val left = PointF(centerX - dist, pinTop)
        val right = PointF(dist + centerX, pinTop)
        val bottom = PointF(centerX, pinTop + pinHeight - halfStroke)

        val pinPath = Path().apply {
            moveTo(left.x, left.y)
            lineTo(right.x, right.y)
            lineTo(bottom.x, bottom.y)
            lineTo(left.x, left.y)
            close()
        }
        canvas.drawPath(pinPath, pinStroke)
        canvas.drawCircle(centerX, centerY, circleRadius, pinStroke)

        // Status
        val status = ColorUtils.parseOrDefault(statusString, ContextCompat.getColor(context, BuddyBeaconStatus.OLD.colorRes()))
        val statusPaint = Paint().apply {
            color = status
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        // The status dot's diameter is 25% of the height and it touches the bottom edge. At 120px
        // its radius is 15 and its centre y is 105.
        val statusRadius = canvas.height * 0.25f / 2f

        val statusCenterY = canvas.height - statusRadius
        canvas.drawCircle(canvas.width / 2f, statusCenterY, statusRadius, statusPaint)

        statusPaint.apply {
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white)
        }
        val statusStrokeWidth = DimensionUtils.dpToPx(context, 2f).toFloat()
        statusPaint.strokeWidth = statusStrokeWidth
        // The white ring is drawn at the radius minus half its stroke width so it stays within the
        // dot's area instead of spilling past the bitmap's bottom edge.
        canvas.drawCircle(canvas.width / 2f, statusCenterY, statusRadius - statusPaint.strokeWidth / 2f, statusPaint)

        return iconBitmap
    }

    /**
     * Same as the badge, but the image is inset only to 5%–95%, so it covers more of the coloured
     * square.
     */
    private fun renderLargeBadge(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, bitmap: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)

        val color = ColorUtils.parseOrDefault(text, ContextCompat.getColor(context, com.zendelix.navigation.R.color.colorAccent))
        val radius = DimensionUtils.dpToPx(context, 3f).toFloat()

        val iconBitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        paint.color = color
        canvas.drawRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), radius, radius, paint)

        bitmap?.let {
            val start = 0.05f
            val end = 0.95f
            canvas.drawBitmap(
                it, null, RectF(canvas.width * start, canvas.height * start, canvas.width * end, canvas.height * end), paint)
        }

        return iconBitmap
    }


    /**
     * Keeps only the application context, so holding this transformation does not keep the passed
     * context alive.
     */
    class MarkerTransformation(context: Context, private val mapIcon: MapIcon) : BitmapTransformation() {

        private val appContext = context.applicationContext

        /**
         * outWidth and outHeight are ignored; the rendered size comes from getIconSize. Because
         * DotIcon and FixedSizeIcon are handled here and every other renderer returns a bitmap
         * when given a non-null source, the null branch of renderIcon is not reached from this
         * method.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
            return if (mapIcon is FixedSizeIcon || mapIcon is DotIcon) {
                // icon has a fixed size: don't transform
                toTransform
            } else {
                // re-render the bitmap with the decorations
                renderIcon(appContext, mapIcon, pool, toTransform)
            }
        }

        /**
         * The cache key is the class ID bytes followed by the icon's own cacheKey and a fixed
         * suffix. Changing any of these makes earlier disk-cache entries miss.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
            val s = mapIcon.cacheKey(appContext) + "-2365466"
            messageDigest.update(s.toByteArray(Key.CHARSET))
        }

        /**
         * Equality and hash depend only on mapIcon, matching what updateDiskCacheKey feeds in, as
         * Glide's memory cache requires of transformations.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as MarkerTransformation

            if (mapIcon != other.mapIcon) return false

            return true
        }

        override fun hashCode(): Int {
            return mapIcon.hashCode()
        }

        companion object {

            private const val ID = "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation"

            /**
             * Encoded once with Glide's key charset so every digest update reuses the same bytes.
             */
            private val ID_BYTES = ID.toByteArray(Key.CHARSET)

        }
    }


    /**
     * Renders with no source image, so badges and pins are drawn as bare shapes. CircleIcon,
     * DotIcon and FixedSizeIcon return null.
     */
    @JvmStatic
    fun createMarkerBitmap(context: Context, mapIcon: MapIcon): Bitmap? {
        val pool = OAGlide.get(context).bitmapPool
        return renderIcon(context, mapIcon, pool, null)
    }

    /**
     * Returns pixels. The value of FixedSizeIcon.size() is returned without dp conversion. At
     * density 3 a PinIcon is 180px and a compact LabelIcon is 20dp, or 60px.
     */
    @JvmStatic
    fun getIconSize(context: Context, mapIcon: MapIcon): Int {
        return when (mapIcon) {
            is FixedSizeIcon -> mapIcon.size()
            is DotIcon -> DimensionUtils.dpToPx(context, 60f)
            is PinIcon -> DimensionUtils.dpToPx(context, 60f)
            is CircleIcon -> DimensionUtils.dpToPx(context, 50f)
            is LabelIcon -> DimensionUtils.dpToPx(context, if (mapIcon.isCompact()) 40f / 2f else 40f)
            // all others are the same size
            else -> DimensionUtils.dpToPx(context, 40f)
        }
    }

    @JvmStatic
    fun getAnchorOffset(context: Context, snippet: OoiSnippet): Int {
        var mapIconToUse: MapIcon? = null
        var sourceToUse: IconSource? = null

        // A null lookup result is treated as an empty list. Groups with null or empty icon lists
        // are skipped. The first group that has both an icon and a source wins. Groups without a
        // source only record their icon, and later groups overwrite it.
        val groupsFor = IconGroupLookup.lookup(context, snippet)

        for (group in (groupsFor ?: listOf())) {
            val mapIcons = group.mapIcons?.toList() ?: continue
            val firstIcon = mapIcons.firstOrNull() ?: continue

            val source = group.source()
            if (source != null) {
                mapIconToUse = firstIcon
                sourceToUse = source
                break
            } else {
                mapIconToUse = firstIcon
            }
        }

        // If no group had a source, any icon recorded from a source-less group is discarded as
        // well, and a default LabelIcon with GEOJSON_MAP_ICONS is used instead.
        if (mapIconToUse == null || sourceToUse == null) {
            mapIconToUse = LabelIcon(null, null)
            sourceToUse = IconSource.GEOJSON_MAP_ICONS
        }

        val iconSize = getIconSize(context, mapIconToUse)

        if (iconSize == Integer.MIN_VALUE) {
            // invalid icon size: use a fixed offset
            return DimensionUtils.dpToPx(context, 20f)
        }

        // The second entry of offsets() is a vertical offset in dp, taken as 0 when absent, and it
        // is subtracted after conversion. Bottom anchors use twice the icon size, top anchors use
        // 0, and any other anchor, including an unrecognised one, uses half. Example: an 80px icon
        // with a 4dp (8px) offset gives 160 - 8 = 152 for "bottom", -8 for "top" and 40 - 8 = 32
        // otherwise.
        return when (sourceToUse.anchor()) {
            "bottom", "bottom-left", "bottom-right" -> iconSize * 2 - DimensionUtils.dpToPx(context, sourceToUse.offsets()?.get(1) ?: 0f)
            "top-right", "top-left", "top" -> 0 - DimensionUtils.dpToPx(context, sourceToUse.offsets()?.get(1) ?: 0f)
            else -> iconSize / 2 - DimensionUtils.dpToPx(context, sourceToUse.offsets()?.get(1) ?: 0f)
        }
    }

    /**
     * The default icon is the grey location dot.
     */
    @JvmStatic
    fun createDefaultIcon(context: Context): Bitmap {
        return createLocationDot(context)
    }

    /**
     * Picks the "S" disc when isStart is true and the finish-flag disc otherwise.
     */
    @JvmStatic
    fun createDefaultIconFor(context: Context, isStart: Boolean): Bitmap {
        return createStartFinishMarker(context, isStart)
    }

    /**
     * Because isStart defaults to false, the empty icon is the grey finish-flag disc, not a blank
     * bitmap.
     */
    @JvmStatic
    fun createEmptyIcon(context: Context): Bitmap {
        return createStartFinishMarker(context)
    }

}
