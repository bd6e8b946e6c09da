// Stand-in for the map renderer (Mapbox's MapView needs its native library, which can't load here):
// a plain view that keeps the camera, the markers and the shapes (areas and lines) the app sets, draws a
// plain background with the shapes, and the markers as their pictures or as dots, and turns a tap into the
// LatLng under it.
package com.zendelix.stubs.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.BoundingBox

class PlainMapView(context: Context) : View(context) {

    class Marker(val id: String, val position: LatLng, val selected: Boolean, val bitmap: Bitmap? = null)

    class Shape(val points: List<LatLng>, val closed: Boolean, val color: Int)

    var camera = BoundingBox(-90.0, -180.0, 90.0, 180.0)
        set(value) { field = value; invalidate() }

    var markers: List<Marker> = emptyList()
        set(value) { field = value; invalidate() }

    /** The markers of the map's layers, below the app's markers and not tapped. */
    var overlayMarkers: List<Marker> = emptyList()
        set(value) { field = value; invalidate() }

    var shapes: List<Shape> = emptyList()
        set(value) { field = value; invalidate() }

    var onTap: ((LatLng) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Where the position lies on the view; the camera's area fills the view, with a margin. */
    fun toScreen(position: LatLng): PointF {
        val margin = MARGIN * width
        val spanX = (camera.east - camera.west).takeIf { it > 0 } ?: 1.0
        val spanY = (camera.north - camera.south).takeIf { it > 0 } ?: 1.0
        return PointF(
            (margin + (position.longitude - camera.west) / spanX * (width - 2 * margin)).toFloat(),
            (MARGIN * height + (camera.north - position.latitude) / spanY * (height - 2 * MARGIN * height)).toFloat()
        )
    }

    fun fromScreen(x: Float, y: Float): LatLng {
        val margin = MARGIN * width
        val spanX = (camera.east - camera.west).takeIf { it > 0 } ?: 1.0
        val spanY = (camera.north - camera.south).takeIf { it > 0 } ?: 1.0
        return LatLng(
            camera.north - (y - MARGIN * height) / (height - 2 * MARGIN * height) * spanY,
            camera.west + (x - margin) / (width - 2 * margin) * spanX
        )
    }

    /** The marker nearest the position, within the distance in pixels. */
    fun markerNear(position: LatLng, distance: Float): Marker? {
        val point = toScreen(position)
        return markers.minByOrNull { PointF(toScreen(it.position).x - point.x, toScreen(it.position).y - point.y).length() }
            ?.takeIf { PointF(toScreen(it.position).x - point.x, toScreen(it.position).y - point.y).length() <= distance }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0))
        shapes.forEach { shape ->
            val path = Path()
            shape.points.map(::toScreen).forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            paint.color = shape.color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * resources.displayMetrics.density
            canvas.drawPath(path, paint)
            if (shape.closed) {
                paint.style = Paint.Style.FILL
                paint.alpha = 0x40
                canvas.drawPath(path, paint)
            }
        }
        paint.style = Paint.Style.FILL
        (overlayMarkers + markers.sortedBy { it.selected }).forEach {
            val point = toScreen(it.position)
            val bitmap = it.bitmap
            if (bitmap != null && !it.selected) {
                canvas.drawBitmap(bitmap, point.x - bitmap.width / 2f, point.y - bitmap.height.toFloat(), null)
            } else {
                paint.color = if (it.selected) Color.rgb(0xD3, 0x2F, 0x2F) else Color.rgb(0x1E, 0x6F, 0xB8)
                canvas.drawCircle(point.x, point.y, resources.displayMetrics.density * if (it.selected) 10 else 7, paint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) onTap?.invoke(fromScreen(event.x, event.y))
        return true
    }

    private companion object {
        const val MARGIN = 0.1f
    }
}
