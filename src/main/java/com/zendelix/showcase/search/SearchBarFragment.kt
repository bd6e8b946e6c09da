/*
 * Builds a search bar in code: a Toolbar holding a back button and a single-line EditText, plus a
 * menu icon when asked. The newInstance arguments set the hint, the starting query, the top inset,
 * the menu icon and whether the field takes focus at once. Each user event (focus, text change,
 * back tap, menu icon, menu item) goes to the listener. The view references live only from
 * onCreateView to onDestroyView, so the public methods do nothing while there is no view.
 */
package com.zendelix.showcase.search

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.SimpleTextWatcher

/**
 * A search bar: the menu button, the text field, a button that closes the search, and a menu.
 * What the user does in it goes to the listener.
 */
class SearchBarFragment : BaseFragment() {

    /**
     * MENU comes from the navigation icon, CLOSE from closeSearch, OPEN each time the field gains
     * focus.
     */
    enum class Action { MENU, CLOSE, OPEN }

    interface SearchBarListener {
        fun onSearchBarAction(fragment: SearchBarFragment, action: Action)
        /**
         * Each text change arrives here, also the clearing done by reset when text was present.
         */
        fun onQueryChanged(searchBarFragment: SearchBarFragment?, query: String)
        fun onMenuItemSelected(item: MenuItem): Boolean
    }

    /**
     * Without a listener each event is dropped.
     */
    @BaseFragment.FragmentArgument
    private var listener: SearchBarListener? = null

    private var toolbar: Toolbar? = null
    private var field: EditText? = null
    private var actionButton: ImageButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = inflater.context
        val field = EditText(context).apply {
            hint = args.getString(HINT)
            setText(args.getString(QUERY))
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // This also fires for the requestFocus done when OPEN_ON_START is set.
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) listener?.onSearchBarAction(this@SearchBarFragment, Action.OPEN) }
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun onAfterTextChanged(editable: Editable) {
                    listener?.onQueryChanged(this@SearchBarFragment, editable.toString())
                }
            })
        }
        val actionButton = ImageButton(context, null, android.R.attr.borderlessButtonStyle).apply {
            setImageResource(R.drawable.ic_arrow_back_24dp)
            contentDescription = getString(R.string.cancel)
            setOnClickListener { closeSearch() }
        }
        val toolbar = Toolbar(context).apply {
            // With APPLY_TOP_INSET the toolbar takes the top system inset as padding.
            fitsSystemWindows = args.getBoolean(APPLY_TOP_INSET)
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
            if (args.getBoolean(SHOW_MENU_BUTTON)) {
                setNavigationIcon(R.drawable.ic_menu_24dp)
                setNavigationOnClickListener { listener?.onSearchBarAction(this@SearchBarFragment, Action.MENU) }
            }
            addView(actionButton)
            addView(field, Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Without a listener, a menu item click is not consumed.
            setOnMenuItemClickListener { listener?.onMenuItemSelected(it) ?: false }
        }
        this.toolbar = toolbar
        this.field = field
        this.actionButton = actionButton
        // The back button starts hidden and disabled; the caller must enable it.
        setActionButtonEnabled(false)
        if (args.getBoolean(OPEN_ON_START)) field.requestFocus()
        return toolbar
    }

    /**
     * Clearing the references keeps the destroyed views from being held and makes later calls do
     * nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        toolbar = null
        field = null
        actionButton = null
    }

    fun setupMenu(@MenuRes menu: Int) {
        // The old menu is cleared first, so menus do not pile up.
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(menu)
    }

    fun clearMenu() {
        toolbar?.menu?.clear()
    }

    /** The button that closes the search shows while enabled. */
    fun setActionButtonEnabled(enabled: Boolean) {
        actionButton?.isEnabled = enabled
        actionButton?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /** Ends the search: the text goes, the keyboard closes, and the listener is told. */
    fun closeSearch() {
        // The order matters: the text clears first (the listener may see a query change), then
        // focus and keyboard go, and only then CLOSE is sent.
        reset()
        hideSuggestions()
        listener?.onSearchBarAction(this, Action.CLOSE)
    }

    fun reset() {
        field?.text?.clear()
    }

    /** The field gives up the focus and the keyboard closes. */
    fun hideSuggestions() {
        // Without a view there is no field and no window token, so nothing happens.
        val field = field ?: return
        field.clearFocus()
        (field.context.getSystemService(InputMethodManager::class.java))?.hideSoftInputFromWindow(field.windowToken, 0)
    }

    companion object {
        private const val HINT = "hint"
        private const val QUERY = "query"
        private const val APPLY_TOP_INSET = "apply_top_inset"
        private const val SHOW_MENU_BUTTON = "show_menu_button"
        private const val OPEN_ON_START = "open_on_start"

        /**
         * A null query leaves the field empty.
         */
        @JvmStatic
        fun newInstance(hint: String, query: String?, applyTopInset: Boolean, showMenuButton: Boolean, openOnStart: Boolean) =
            SearchBarFragment().apply {
                arguments = Bundle().apply {
                    putString(HINT, hint)
                    putString(QUERY, query)
                    putBoolean(APPLY_TOP_INSET, applyTopInset)
                    putBoolean(SHOW_MENU_BUTTON, showMenuButton)
                    putBoolean(OPEN_ON_START, openOnStart)
                }
            }
    }
}
