/*
 * Builds its view in code: a toolbar holding a text field, above a container into which a
 * SuggestFragment is added once and later found by tag. Each text change calls search on that
 * child, and the child's selection callbacks come back here. Each of the three point kinds is
 * passed to the listener's matching overload. A search suggestion only reruns the search with its
 * title. The back arrow goes to the listener's onBackPressed. The arguments carry the query, the
 * hint and two flags passed on to the SuggestFragment.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.SimpleTextWatcher
import com.zendelix.showcase.search.SuggestFragment

/**
 * A full screen to pick a point: a field to type in, and the suggestions for it. The point picked,
 * or back, goes to the listener.
 */
class SuggestPickerFragment : BaseFragment(), SuggestFragment.SuggestListener {

    interface SuggestPickerListener : BaseFragment.IBackPressedListener {
        fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: OoiSuggestion)
        fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: CoordinateSuggestion)
        fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: LocationSuggestion)
    }

    @BaseFragment.FragmentArgument
    private var listener: SuggestPickerListener? = null

    /**
     * Looked up on each use rather than held, so after recreation it is the instance the child
     * manager restored; it is null before the child is added.
     */
    private val suggestFragment: SuggestFragment?
        get() = childFragmentManager.findFragmentByTag(SUGGEST_TAG) as? SuggestFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        // Light text and hint on the toolbar's colour.
        val field = EditText(ContextThemeWrapper(context, R.style.ThemeOverlay_MaterialComponents_Dark_ActionBar)).apply {
            hint = args.getString(HINT)
            isSingleLine = true
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun onAfterTextChanged(editable: Editable) {
                    // Every edit searches with the field's full text; while no child exists the
                    // null-safe call skips it.
                    suggestFragment?.search(editable.toString())
                }
            })
        }
        val toolbar = Toolbar(context).apply {
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            // The back arrow does not pop this fragment itself; the listener decides, and with no
            // listener nothing happens.
            setNavigationOnClickListener { listener?.onBackPressed(this@SuggestPickerFragment) }
            addView(field, Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // This id must match the container used in the add call below.
        val list = LinearLayout(context).apply { id = R.id.fragment_container_list }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A clickable root with an opaque background consumes touches, so taps do not reach
            // views beneath this full screen.
            isClickable = true
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(toolbar)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Added only on first creation; after recreation the child manager restores the child
        // under the same tag. commitNow adds it at once, before the field takes focus.
        if (savedInstanceState == null) {
            // The cast throws if the query argument is missing.
            val query = args.getSerializable(QUERY) as SuggestQuery
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container_list, SuggestFragment.newInstance(query, args.getBoolean(SHOW_RECENT), args.getBoolean(WITH_COORDINATES), false), SUGGEST_TAG)
                .commitNow()
        }
        // Focus goes to the field so the user can type at once.
        field.requestFocus()
        return layout
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        listener?.onSuggestionPicked(this, suggestion)
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: LocationSuggestion) {
        listener?.onSuggestionPicked(this, suggestion)
    }

    /** A search is no point; the field shows its text to search on. */
    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: SearchSuggestion) {
        // Only the child's search runs again with the title; the text field is not changed here
        // and the listener is not told.
        suggestFragment.search(suggestion.title)
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: OoiSuggestion) {
        listener?.onSuggestionPicked(this, suggestion)
    }

    /**
     * Changes between an empty and a non-empty query are ignored.
     */
    override fun onQueryStateChanged(suggestFragment: SuggestFragment, isEmpty: Boolean) {}

    companion object {
        private const val QUERY = "query"
        private const val HINT = "hint"
        private const val SHOW_RECENT = "show_recent"
        private const val WITH_COORDINATES = "with_coordinates"
        private const val SUGGEST_TAG = "suggest_fragment"

        /** showRecent and withCoordinates as for SuggestFragment. */
        @JvmStatic
        fun newInstance(query: SuggestQuery, hint: String, showRecent: Boolean, withCoordinates: Boolean) = SuggestPickerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(QUERY, query)
                putString(HINT, hint)
                putBoolean(SHOW_RECENT, showRecent)
                putBoolean(WITH_COORDINATES, withCoordinates)
            }
        }
    }
}
