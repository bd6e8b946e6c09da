/*
 * Draws an exposition rose from eight images, one per compass direction, each shown or hidden on
 * its own. setExposition maps a direction to its image, setExpositions applies one visibility to
 * several directions, and hideAll clears every direction. To show exactly one set of directions,
 * call hideAll and then setExpositions with visible true.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.Exposition

class ExpositionView : CoordinatorLayout {

    private var imageNorth: ImageView? = null
    private var imageNorthEast: ImageView? = null
    private var imageEast: ImageView? = null
    private var imageSouthEast: ImageView? = null
    private var imageSouth: ImageView? = null
    private var imageSouthWest: ImageView? = null
    private var imageWest: ImageView? = null
    private var imageNorthWest: ImageView? = null

    /**
     * Both constructors inflate the same layout, so the view works the same from code or XML.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_exposition, this)

        // Ids carry the angle in degrees, clockwise from 0 for north in 45 degree steps.
        imageNorth = findViewById(R.id.exposition_0)
        imageNorthEast = findViewById(R.id.exposition_45)
        imageEast = findViewById(R.id.exposition_90)
        imageSouthEast = findViewById(R.id.exposition_135)
        imageSouth = findViewById(R.id.exposition_180)
        imageSouthWest = findViewById(R.id.exposition_225)
        imageWest = findViewById(R.id.exposition_270)
        imageNorthWest = findViewById(R.id.exposition_315)
    }

    /**
     * Directions not in the set keep their current visibility.
     */
    fun setExpositions(expositions: Set<Exposition>, visible: Boolean) {
        expositions.forEach {
            setExposition(it, visible)
        }
    }

    fun setExposition(exposition: Exposition, visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden image takes no layout space.
        val visibility = when (visible) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        // An image missing from the layout stays null, and that direction is skipped without
        // error.
        when (exposition) {
            Exposition.NORTH -> imageNorth?.visibility = visibility
            Exposition.NORTH_EAST -> imageNorthEast?.visibility = visibility
            Exposition.EAST -> imageEast?.visibility = visibility
            Exposition.SOUTH_EAST -> imageSouthEast?.visibility = visibility
            Exposition.SOUTH -> imageSouth?.visibility = visibility
            Exposition.SOUTH_WEST -> imageSouthWest?.visibility = visibility
            Exposition.WEST -> imageWest?.visibility = visibility
            Exposition.NORTH_WEST -> imageNorthWest?.visibility = visibility
        }
    }

    fun hideAll() {
        imageNorth?.visibility = View.GONE
        imageNorthEast?.visibility = View.GONE
        imageEast?.visibility = View.GONE
        imageSouthEast?.visibility = View.GONE
        imageSouth?.visibility = View.GONE
        imageSouthWest?.visibility = View.GONE
        imageWest?.visibility = View.GONE
        imageNorthWest?.visibility = View.GONE
    }
}
