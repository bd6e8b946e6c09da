/*
 * Draws status badges into the bottom corner of each visible row of a RecyclerView backed by a
 * SnippetAdapter. The corner is on the right, or on the left when the right-to-left resource is
 * set. The constructor decodes three bitmaps and builds one tinted paint, and onDraw reuses them
 * on every pass. For each attached child it looks up the snippet and works out deleted,
 * unpublished and offline flags. It then draws at most one of the trash or lock icons, plus an
 * optional offline icon next to it.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.ooieditor.DownloadCounter

/**
 * An item decoration that can draw various icons into the corners of a [SnippetAdapter]'s views.
 */
class SnippetBadgeDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val offlineIcon: Bitmap
    private val lockIcon: Bitmap
    private val trashIcon: Bitmap
    /**
     * The multiply colour with a zero add term scales each channel by the gray, so white icon
     * pixels come out in that gray.
     */
    private val paint: Paint
    /**
     * Computed once as 8dp in pixels; it is the gap between a badge and both the child's bottom
     * edge and its side edge.
     */
    private val padding: Int
    /**
     * Read once at construction and decides which side edge the badges are anchored to.
     */
    private var isRightToLeft: Boolean

    init {
        val resources = context.resources
        offlineIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_offline_alt_white)
        lockIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_white)
        trashIcon = BitmapFactory.decodeResource(resources, R.drawable.trash_can)
        isRightToLeft = context.resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)

        paint = Paint().apply {
            isAntiAlias = true
            colorFilter = LightingColorFilter(ContextCompat.getColor(context, R.color.oa_gray_4b), 0)
        }
        padding = DimensionUtils.dpToPx(context, 8f)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        val adapter = parent.adapter
        // A null adapter or any other adapter type draws nothing.
        if (adapter !is SnippetAdapter) {
            return
        }

        // May be null, in which case ordinary snippets never count as offline.
        val downloadCounter = DownloadCounter.getInstance(parent.context)

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val viewHolder = parent.getChildViewHolder(child)
            // Rows for which getSnippet returns null, for example at a position being removed, get
            // no badge.
            val snippet = adapter.getSnippet(viewHolder.adapterPosition) ?: continue
            // A missing meta or workflow also counts as unpublished, unless the type is one of the
            // three excluded types; an avalanche report, for instance, never gets a lock.
            val isUnpublished = snippet.meta?.workflow != Meta.WorkflowState.PUBLISHED
                    && snippet.type != OoiType.AVALANCHE_REPORT
                    && snippet.type != OoiType.OTHER
                    && snippet.type != OoiType.CHALLENGE

            // A deleted snippet of a normal type also satisfies isUnpublished, but the else-if
            // below draws only the trash icon for it.
            val isDeleted = snippet.meta?.workflow == Meta.WorkflowState.DELETED

            // Offline map snippets count as offline once they have a local map id; all others
            // count while downloaded or still downloading.
            val isOffline = if (snippet is OtherSnippet && snippet.data is OfflineMapSnippetData) {
                (snippet.data as? OfflineMapSnippetData)?.localOfflineMapId != null
            } else {
                downloadCounter?.value?.isDownloaded(snippet.id) == true || downloadCounter?.value?.isDownloading(snippet.id) == true
            }

            if (isDeleted) {
                // With child.right 1000, icon width 48 and padding 24, x is 928; in right-to-left
                // layout with child.left 0, x is 24.
                val x = (if (isRightToLeft) child.left + padding else child.right - trashIcon.width - padding).toFloat()
                val y = (child.bottom - trashIcon.height - padding).toFloat()
                canvas.drawBitmap(trashIcon, x, y, paint)
            } else if (isUnpublished) {
                val x = (if (isRightToLeft) child.left + padding else child.right - lockIcon.width - padding).toFloat()
                val y = (child.bottom - lockIcon.height - padding).toFloat()
                canvas.drawBitmap(lockIcon, x, y, paint)
            }

            if (isOffline) {
                var x = (if (isRightToLeft) child.left + padding else child.right - offlineIcon.width - padding).toFloat()
                val y = (child.bottom - offlineIcon.height - padding).toFloat()

                // When isUnpublished or isDeleted is set, the offline icon moves one lock width inward, towards
                // the row's centre, to clear the lock or trash slot.
                if (isUnpublished || isDeleted) {
                    // Continuing the example with a lock width of 48, the offline icon moves from
                    // 928 to 880, or from 24 to 72 in right-to-left layout; the lock width is used
                    // even when the trash icon is the one drawn.
                    x = if (isRightToLeft) {
                        x + lockIcon.width
                    } else {
                        x - lockIcon.width
                    }
                }

                canvas.drawBitmap(offlineIcon, x, y, paint)
            }
        }
    }
}
