/*
 * Builds the card in code: a header, the item's title and two rows of buttons, one for an item and
 * one for none, and update shows exactly one of them. Each button reports its action together with
 * the current item to the listener, so a click always sees the item of the latest update.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Told of the action picked on the latest tour's card.
 */
interface LatestTourListener {
    fun onLatestTourAction(action: LatestTourAction, ooi: OoiDetailed?)
}

/**
 * The card of the user's newest tour or track: its title and what can be done with it. Without
 * one, the card offers to plan a tour or record a track.
 */
class LatestTourView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var listener: LatestTourListener? = null
    private var ooi: OoiDetailed? = null
    private val title = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Medium) }
    private val ooiActions = LinearLayout(context)
    private val emptyActions = LinearLayout(context)

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { setText(R.string.latest_tour_title) })
        addView(title)
        addView(ooiActions)
        addView(emptyActions)
        addButton(ooiActions, R.string.latest_tour_open, LatestTourAction.OPEN_OOI)
        addButton(ooiActions, R.string.latest_tour_edit, null)
        addButton(ooiActions, R.string.latest_tour_share, LatestTourAction.SHARE_OOI)
        addButton(ooiActions, R.string.latest_tour_add_to_list, LatestTourAction.ADD_TO_DONE_LIST)
        addButton(ooiActions, R.string.latest_tour_navigate, LatestTourAction.START_NAVIGATION)
        addButton(emptyActions, R.string.latest_tour_plan, LatestTourAction.NAVIGATE_TO_TOUR_PLANNER)
        addButton(emptyActions, R.string.latest_tour_record, LatestTourAction.NAVIGATE_TO_TRACK_RECORDER)
        // Starts in the empty state, with the placeholder title and only the plan and record
        // buttons.
        update(null)
    }

    /** A null action edits the tour or the track, whichever the item is. */
    private fun addButton(row: LinearLayout, text: Int, action: LatestTourAction?) {
        row.addView(Button(context).apply {
            setText(text)
            setOnClickListener {
                // Read at click time, not when the button is made, so it follows later updates;
                // with no item the type check fails and EDIT_TOUR is chosen, though that row is
                // hidden then.
                val picked = action ?: if (ooi?.type == OoiType.TRACK) LatestTourAction.EDIT_TRACK else LatestTourAction.EDIT_TOUR
                listener?.onLatestTourAction(picked, ooi)
            }
        })
    }

    fun setListener(listener: LatestTourListener?) {
        this.listener = listener
    }

    fun update(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, ooi: OoiDetailed?) = update(ooi)

    private fun update(ooi: OoiDetailed?) {
        this.ooi = ooi
        // With no item, or an item whose title is null, the title shows the latest_tour_none text.
        title.text = ooi?.title ?: context.getString(R.string.latest_tour_none)
        ooiActions.isVisible = ooi != null
        // The rows are complementary: an item shows the item actions, and no item shows plan and
        // record.
        emptyActions.isVisible = ooi == null
    }
}
