/*
 * Shows audio guides as list rows. Each row is a custom layout that wraps a snippet view, and the
 * snippet's image overlay becomes a play button. The adapter gives every row the same view type.
 * bindItem passes the data through the holder to the row view, then attaches an image-click
 * listener that forwards to the adapter's AdapterItemClickListener. While a row is attached to a
 * window, it is registered with the shared AudioPlayerManager. On each player callback it checks
 * the manager's current item to choose its icon.
 */
package com.zendelix.showcase.content.audioguide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.BaseItemAdapter
import com.zendelix.showcase.content.OoiItemBinder
import com.zendelix.showcase.content.audioguide.player.AudioPlayerManager
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * The adapter keeps the fragment so that rows can open items through NavigationHelper and so that
 * images can be loaded through OAGlide.
 */
class AudioGuideListAdapter(val fragment: AudioGuidesNearbyFragment) : BaseItemAdapter<OoiDetailed>(fragment, null) {

    /**
     * Stays null until setItemClickListener is called, and image taps do nothing while it is null.
     */
    private var itemClickListener: AdapterItemClickListener? = null

    interface AdapterItemClickListener {
        fun onItemClick(item: OoiDetailed)
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // No attributes are passed here, because the row's init block sets its own layout params
        // and padding.
        val itemView = AudioGuideItemView(context, null)
        return AudioGuideViewHolder(itemView)
    }

    fun setItemClickListener(itemClickListener: AdapterItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnImageClickListener {
        fun onImageClick(item: OoiDetailed)
    }

    /**
     * Both methods cast itemView to AudioGuideItemView, which holds because createViewHolder only
     * ever passes that type.
     */
    class AudioGuideViewHolder(itemView: AudioGuideItemView) : RecyclerView.ViewHolder(itemView), OoiItemBinder {

        override fun bind(oax: OAX?, glide: GlideRequests?, dateFormatHelper: DateFormatHelper?, detailed: OoiDetailed) {
            (itemView as AudioGuideItemView).bind(oax, glide, dateFormatHelper, detailed)
        }

        fun setOnImageClickListener(onImageClickListener: OnImageClickListener) {
            (itemView as AudioGuideItemView).setOnImageClickListener(onImageClickListener)
        }
    }

    /**
     * Declared inner so that its click handler can reach the adapter's fragment.
     */
    inner class AudioGuideItemView(context: Context, attrs: AttributeSet?) :
        ConstraintLayout(context, attrs), AudioPlayerManager.PlayerListener, OoiItemBinder {

        private var snippetView: OoiSnippetView? = null
        /**
         * Set by bind, and updatePlayState leaves the icon as it is while this is null.
         */
        private var item: OoiDetailed? = null
        private var onImageClickListener: OnImageClickListener? = null
        private var overlayView: android.widget.ImageView? = null

        init {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            snippetView = OoiSnippetView(context, 2).apply {
                this@AudioGuideItemView.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                BitmapUtils.roundCorners(this)
            }
            // Adds 6 dp of padding above and below the snippet and none at the sides.
            val insets = DimensionUtils.dpToPx(context, 6.0f)
            setPadding(0, insets, 0, DimensionUtils.dpToPx(context, 6.0f))

            // The image overlay of the snippet serves as play button
            overlayView = snippetView?.findViewById(R.id.image_overlay)
            overlayView?.let {
                // Fills the overlay with the black color at alpha 115, so the image stays visible
                // under the play icon.
                it.setBackgroundColor(ColorUtils.withAlpha(115, ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_black)))
                it.setImageResource(R.drawable.ic_media_play_white_16dp)
                it.visibility = View.VISIBLE
                it.isClickable = true
                it.isFocusable = true
            }
        }

        /**
         * Listeners are replaced on every bind, so a recycled row never acts on the item it showed
         * before.
         */
        override fun bind(oax: OAX?, glide: GlideRequests?, dateFormatHelper: DateFormatHelper?, detailed: OoiDetailed) {
            this.item = detailed
            snippetView?.bind(oax, glide, dateFormatHelper, detailed)

            // Must run after item is assigned, because updatePlayState reads that field.
            updatePlayState()

            // The image listener is read when the click happens, so it still works when it is set
            // after bind, which is what bindItem does.
            overlayView?.setOnClickListener {
                onImageClickListener?.onImageClick(detailed)
            }

            snippetView?.setOnClickListener {
                NavigationHelper.openOoi(fragment, detailed, null)
            }
        }

        fun setOnImageClickListener(onImageClickListener: OnImageClickListener) {
            this.onImageClickListener = onImageClickListener
        }

        /**
         * Shows the headphones icon for the player's current item and the play icon for every
         * other item.
         */
        private fun updatePlayIcon(isPlaying: Boolean) {
            val overlayView = this.overlayView ?: return

            if (isPlaying) {
                overlayView.setImageResource(R.drawable.ic_headphones_white_16dp)
            } else {
                overlayView.setImageResource(R.drawable.ic_media_play_white_16dp)
            }
        }

        /**
         * Compares ids only, so the paused or playing state does not matter. For example, if the
         * manager's current item has the same id as this row, the row shows headphones even while
         * playback is paused.
         */
        private fun updatePlayState() {
            val context = context
            val playerManager = AudioPlayerManager.getInstance(context)
            val currentItem = playerManager.getCurrentItem()

            item?.let { item ->
                if (currentItem != null && currentItem.id == item.id) {
                    updatePlayIcon(true)
                } else {
                    updatePlayIcon(false)
                }
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {

        }

        /**
         * The isPlaying flag is ignored, and the icon is recalculated from the current item.
         */
        override fun onPlaybackChanged(isPlaying: Boolean) {
            updatePlayState()
        }

        override fun onPlayerItemChanged(player: Player?, newItem: OoiDetailed?) {
            updatePlayState()
        }

        /**
         * Registering on attach and unregistering on detach means only rows in the window receive
         * player callbacks. This also stops the manager from holding on to discarded views.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()

            val context = context
            val playerManager = AudioPlayerManager.getInstance(context)
            playerManager.addListener(this)
        }

        override fun onDetachedFromWindow() {
            val context = context
            val playerManager = AudioPlayerManager.getInstance(context)
            playerManager.removeListener(this)
            super.onDetachedFromWindow()
        }
    }

    /**
     * Holders of any other type are ignored. Each bind installs a new listener that passes image
     * taps on to the adapter-level itemClickListener.
     */
    override fun bindItem(item: OoiDetailed, holder: RecyclerView.ViewHolder?) {
        if (holder is AudioGuideViewHolder) {
            holder.bind(oax(), OAGlide.with(fragment), formatter(), item)
            holder.setOnImageClickListener(object : OnImageClickListener {
                override fun onImageClick(item: OoiDetailed) {
                    itemClickListener?.onItemClick(item)
                }
            })
        }
    }

    /**
     * Every item uses view type 0.
     */
    override fun getItemViewType(item: OoiDetailed): Int {
        return 0
    }
}
