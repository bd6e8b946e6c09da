/*
 * Builds a bottom sheet in code from the arguments that newInstance stores. Save reports the id
 * (null for a new waypoint), the typed title, the icon name and the description (null when blank).
 * Delete appears only for a deletable waypoint that already has an id. Either button calls back to
 * the parent fragment, or else to the activity, and then dismisses the sheet.
 */
package com.zendelix.showcase.content.waypoint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.WaypointIcon

/**
 * A sheet to name a waypoint and describe it, then save it or delete it. The answer goes to the
 * parent fragment.
 */
class ContentWaypointDetailFragment : BottomSheetDialogFragment() {

    enum class Mode { TOURPLANNER, TRACKRECORDER }

    interface ContentWaypointDetailFragmentCallback {
        fun onWaypointSaved(contentWaypointDetailFragment: ContentWaypointDetailFragment, id: String?, title: String, icon: WaypointIcon, description: String?)
        /**
         * segmentId receives the id that the sheet was opened with.
         */
        fun onWaypointDeleted(contentWaypointDetailFragment: ContentWaypointDetailFragment, segmentId: String)
    }

    /**
     * Looked up on every access, with the parent fragment taking precedence over the activity.
     * When neither implements the callback, the buttons only dismiss the sheet.
     */
    private val callback: ContentWaypointDetailFragmentCallback?
        get() = parentFragment as? ContentWaypointDetailFragmentCallback ?: activity as? ContentWaypointDetailFragmentCallback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        val id = args.getString(ID)
        val padding = DimensionUtils.dpToPx(context, 16f)
        val title = EditText(context).apply {
            setHint(R.string.tourplanner_waypoint_title)
            // A null title leaves the field empty, so the hint shows.
            setText(args.getString(TITLE))
        }
        val description = EditText(context).apply {
            setHint(R.string.tourplanner_waypoint_description)
            setText(args.getString(DESCRIPTION))
        }
        val save = Button(context).apply {
            setText(R.string.save)
            setOnClickListener {
                // The title is passed as typed, with no trimming or check, so it may be "". The
                // icon name falls back to FLAG.
                callback?.onWaypointSaved(this@ContentWaypointDetailFragment, id, title.text.toString(),
                    WaypointIcon(args.getString(ICON) ?: WaypointIcon.Name.FLAG), description.text.toString().ifBlank { null })
                // The sheet closes only after the callback has returned.
                dismiss()
            }
        }
        val delete = Button(context).apply {
            setText(R.string.delete)
            // A new waypoint has no id, so Delete stays hidden even when deletable is true.
            visibility = if (args.getBoolean(DELETABLE) && id != null) View.VISIBLE else View.GONE
            setOnClickListener {
                id?.let { callback?.onWaypointDeleted(this@ContentWaypointDetailFragment, it) }
                dismiss()
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(description)
            // A LinearLayout is horizontal by default, so Delete sits before Save on one line.
            addView(LinearLayout(context).apply { addView(delete); addView(save) })
        }
    }

    companion object {
        /**
         * The keys are private, so arguments can only come from newInstance.
         */
        private const val MODE = "mode"
        private const val ID = "id"
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val ICON = "icon"
        private const val DELETABLE = "deletable"

        /** deletable: a waypoint that exists already offers to delete it. */
        @JvmStatic
        fun newInstance(mode: Mode, id: String?, title: String?, description: String?, iconName: String?, deletable: Boolean = true) =
            ContentWaypointDetailFragment().apply {
                arguments = Bundle().apply {
                    // The mode is stored by its enum name.
                    putString(MODE, mode.name)
                    putString(ID, id)
                    putString(TITLE, title)
                    putString(DESCRIPTION, description)
                    putString(ICON, iconName)
                    putBoolean(DELETABLE, deletable)
                }
            }
    }
}
