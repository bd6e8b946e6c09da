/*
 * Lets the user pick compass expositions with eight check boxes and mirrors the choice on an
 * embedded ExpositionView. Every box change goes through setExposition, whether it comes from a
 * tap or from setExpositions. setExposition updates the picture, then the selected set, then each
 * registered listener. setExpositions changes only the directions it is given and leaves the
 * others as they are.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.Exposition

class EditExpositionView : CoordinatorLayout {

    interface ExpositionListener {
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }

    private var checkNorth: CheckBox? = null
    private var checkNorthEast: CheckBox? = null
    private var checkEast: CheckBox? = null
    private var checkSouthEast: CheckBox? = null
    private var checkSouth: CheckBox? = null
    private var checkSouthWest: CheckBox? = null
    private var checkWest: CheckBox? = null
    private var checkNorthWest: CheckBox? = null
    private var expositionView: ExpositionView? = null

    /**
     * This set itself, not a copy, is passed to listeners, so a set they keep reflects later
     * toggles.
     */
    private val selected = HashSet<Exposition>()
    /**
     * Listeners are never removed, and adding the same one twice gets it notified twice.
     */
    private var listeners = ArrayList<ExpositionListener>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_edit_exposition, this)

        // Box ids name the angle in degrees, clockwise from 0 for north in 45 degree steps, and
        // each listener below maps its box to that direction.
        checkNorth = findViewById(R.id.check_box_0)
        checkNorthEast = findViewById(R.id.check_box_45)
        checkEast = findViewById(R.id.check_box_90)
        checkSouthEast = findViewById(R.id.check_box_135)
        checkSouth = findViewById(R.id.check_box_180)
        checkSouthWest = findViewById(R.id.check_box_225)
        checkWest = findViewById(R.id.check_box_270)
        checkNorthWest = findViewById(R.id.check_box_315)

        checkNorth?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.NORTH, checked)
        }

        checkNorthEast?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.NORTH_EAST, checked)
        }

        checkEast?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.EAST, checked)
        }

        checkSouthEast?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.SOUTH_EAST, checked)
        }

        checkSouth?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.SOUTH, checked)
        }

        checkSouthWest?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.SOUTH_WEST, checked)
        }

        checkWest?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.WEST, checked)
        }

        checkNorthWest?.setOnCheckedChangeListener { _, checked ->
            setExposition(Exposition.NORTH_WEST, checked)
        }

        expositionView = findViewById(R.id.exposition_view)
    }

    /**
     * Called only from the check box listeners, so it runs after a tap and also after
     * updateCheckBox changes isChecked.
     */
    private fun setExposition(exposition: Exposition, checked: Boolean) {
        expositionView?.setExposition(exposition, checked)

        if (checked) {
            selected.add(exposition)
        } else {
            selected.remove(exposition)
        }

        // Listeners run once per changed box, so setExpositions with three changing directions
        // notifies them three times.
        listeners.forEach {
            it.onExpositionsChanged(selected)
        }
    }

    fun setExpositions(expositions: Set<Exposition>, checked: Boolean) {
        expositions.forEach {
            updateCheckBox(it, checked)
        }
    }

    /**
     * The set and picture are updated before isChecked. If the box state really changes, CheckBox
     * calls its listener, which repeats those idempotent updates and notifies listeners. A box
     * already in that state notifies nobody.
     */
    private fun updateCheckBox(exposition: Exposition, checked: Boolean) {
        expositionView?.setExposition(exposition, checked)

        if (checked) {
            selected.add(exposition)
        } else {
            selected.remove(exposition)
        }

        when (exposition) {
            Exposition.NORTH -> checkNorth?.isChecked = checked
            Exposition.NORTH_EAST -> checkNorthEast?.isChecked = checked
            Exposition.EAST -> checkEast?.isChecked = checked
            Exposition.SOUTH_EAST -> checkSouthEast?.isChecked = checked
            Exposition.SOUTH -> checkSouth?.isChecked = checked
            Exposition.SOUTH_WEST -> checkSouthWest?.isChecked = checked
            Exposition.WEST -> checkWest?.isChecked = checked
            Exposition.NORTH_WEST -> checkNorthWest?.isChecked = checked
        }
    }

    fun addListener(newListener: ExpositionListener) {
        this.listeners.add(newListener)
    }
}
