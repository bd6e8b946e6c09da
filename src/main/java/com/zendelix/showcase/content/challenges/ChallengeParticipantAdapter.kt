/*
 * Fills a RecyclerView with one ParticipantItemView per challenge participant and marks rows where
 * leaderboard positions were skipped. For each row it binds, bindItem finds the participant above
 * in the adapter's items and stores that participant's position in lastPosition. isRankGap then
 * compares the bound participant against it. Only gap rows are highlighted and given the section
 * listener. Taps reach the ParticipantClickListener only for participants whose meta carries an
 * author.
 */
package com.zendelix.showcase.content.challenges

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.BaseItemAdapter
import com.zendelix.showcase.content.challenges.views.ParticipantItemView
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.views.DetailsModule

/**
 * The fragment is passed to the base adapter and also scopes the Glide requests made in bindItem.
 */
class ChallengeParticipantAdapter(private val fragment: ChallengeParticipantsFragment)
    : BaseItemAdapter<ChallengeParticipant>(fragment, null) {

    /**
     * Receives taps on rows whose participant has an author; while it is null, tapping a row does
     * nothing.
     */
    private var itemClickListener: ParticipantClickListener? = null

    /**
     * Handed only to holders bound as a gap row, and only if a listener is set when that row is
     * bound.
     */
    private var sectionListener: VerboseActionListener? = null

    /**
     * Position of the participant above the bound one; -1 for the first row, which is never a gap.
     */
    private var lastPosition = -1

    /**
     * There is a single view type, so every row comes from createViewHolder as a
     * ParticipantViewHolder.
     */
    override fun getItemViewType(item: ChallengeParticipant): Int = 0

    override fun bindItem(item: ChallengeParticipant, holder: RecyclerView.ViewHolder?) {
        // Holders of any other type are left untouched.
        if (holder is ParticipantViewHolder) {
            // Compares against the item above in the list, whatever the order rows get bound in.
            lastPosition = items.getOrNull(items.indexOf(item) - 1)?.leaderboardPosition ?: -1
            // Example: a participant at position 5 below one at position 3 is a gap, while 4 below
            // 3 is not.
            val displayGap = isRankGap(item)
            holder.setHighlighted(displayGap)

            if (displayGap) {
                sectionListener?.let(holder::setListener)
            }

            // The typed overload does the binding, because the OoiDetailed overload from
            // DetailsModule is empty.
            holder.bind(oax(), OAGlide.with(fragment), formatter(), item)

            // Clearing the listener otherwise keeps a recycled holder from reporting the
            // participant it showed before.
            if (item.meta?.author != null) {
                holder.setOnClickListener(View.OnClickListener { itemClickListener?.onParticipantClick(item, item.meta?.author!!) })
            } else {
                holder.setOnClickListener(null)
            }
        }
    }

    // true when leaderboard positions were skipped since the participant above
    private fun isRankGap(participant: ChallengeParticipant): Boolean {
        // If the item is first or not found in items, indexOf gives 0 or -1, getOrNull returns
        // null and lastPosition is -1, so there is no gap. With equal duplicates, indexOf picks
        // the first one.
        return lastPosition > -1 && participant.leaderboardPosition > lastPosition + 1
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each holder wraps a new ParticipantItemView created with no attribute set.
        return ParticipantViewHolder(ParticipantItemView(parent.context, null))
    }

    fun setItemClickListener(itemClickListener: ParticipantClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun setSectionListener(listener: VerboseActionListener?) {
        sectionListener = listener
    }

    //region View Holder
    //--------------------------------------------------------------------------------

    class ParticipantViewHolder(itemView: ParticipantItemView) : RecyclerView.ViewHolder(itemView), DetailsModule {

        /**
         * The cast holds because createViewHolder always wraps a ParticipantItemView.
         */
        fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: ChallengeParticipant) {
            (itemView as ParticipantItemView).bind(oa, glideRequests, formatter, detailed)
        }

        override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
            // empty override
        }

        fun setOnClickListener(listener: View.OnClickListener?) {
            (itemView as ParticipantItemView).setOnParticipantClickListener(listener)
        }

        fun setHighlighted(highlighted: Boolean) {
            (itemView as ParticipantItemView).setHighlighted(highlighted)
        }

        /**
         * Called from bindItem only for gap rows.
         */
        override fun setListener(listener: VerboseActionListener) {
            (itemView as ParticipantItemView).setSectionListener(listener)
        }
    }

    //--------------------------------------------------------------------------------
    //endregion Viewholder

    interface ParticipantClickListener {
        /**
         * author is the participant's meta author, read again when the row is tapped.
         */
        fun onParticipantClick(participant: ChallengeParticipant, author: Author)
    }

}
