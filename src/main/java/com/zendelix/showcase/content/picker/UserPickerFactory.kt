/*
 * Builds a fragment that lists the community's users and lets one or several be picked. The
 * builder writes its settings into a Bundle under the companion's keys. The fragment reads them
 * when it makes its view and loads the users asynchronously. It then checks the preselected rows.
 * After each tap it writes the picked ids back into its own arguments and reports the picked users
 * to its listener.
 */
package com.zendelix.showcase.content.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.BaseFragment

/**
 * Builds the screen that picks users of the community (as assignees, say).
 */
object UserPickerFactory {

    /** Told the users picked after each change. */
    interface UserSelectionListener {
        fun onResponsiblesChanged(responsibles: List<UserSnippet>)
    }

    class Builder {
        private val arguments = Bundle()

        fun title(title: String?) = apply { arguments.putString(UserPickerFragment.TITLE, title) }
        fun multiSelect(multiSelect: Boolean) = apply { arguments.putBoolean(UserPickerFragment.MULTI_SELECT, multiSelect) }

        /** Whether the last user picked can be unpicked, leaving none. */
        fun allowClear(allowClear: Boolean) = apply { arguments.putBoolean(UserPickerFragment.ALLOW_CLEAR, allowClear) }
        /**
         * A null set is stored as an empty list, so no row starts checked.
         */
        fun selectedIds(ids: Set<String>?) = apply { arguments.putStringArrayList(UserPickerFragment.SELECTED_IDS, ArrayList(ids.orEmpty())) }

        /**
         * The fragment gets a copy of the Bundle, so builder calls made after build leave built
         * fragments unchanged.
         */
        fun build(): Fragment = UserPickerFragment().also { it.arguments = Bundle(arguments) }
    }

    @JvmStatic
    fun newBuilder() = Builder()
}

/**
 * The community's users in a list; each tap picks or unpicks one and reports the users picked.
 */
class UserPickerFragment : BaseFragment() {

    @FragmentArgument
    private var listener: UserPickerFactory.UserSelectionListener? = null

    private var users: List<UserSnippet> = emptyList()
    private val sdk by lazy { OAX(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        val multiSelect = arguments.getBoolean(MULTI_SELECT)
        val context = requireContext()
        val list = ListView(context).apply {
            choiceMode = if (multiSelect) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
        }
        // ListView has already toggled the tapped row when this runs. Without allowClear, a tap
        // that leaves no row checked is undone and not reported. For example, in multiple mode
        // with one user checked, tapping that user makes the count 0, so the row is checked again.
        list.setOnItemClickListener { _, _, position, _ ->
            if (!arguments.getBoolean(ALLOW_CLEAR) && list.checkedItemCount == 0) {
                list.setItemChecked(position, true)
                return@setOnItemClickListener
            }
            // Row order is the order of users, since the adapter is built from that list.
            val picked = users.filterIndexed { index, _ -> list.isItemChecked(index) }
            // Keeping the ids in the fragment's own arguments lets a view made again check the
            // same rows after its load.
            arguments.putStringArrayList(SELECTED_IDS, ArrayList(picked.map { it.id }))
            listener?.onResponsiblesChanged(picked)
        }
        sdk.communityX().synchronization().loadUsers().async { result ->
            users = result?.data.orEmpty()
            // A result that arrives after the view is gone must not touch the old list, though
            // users is still updated.
            if (view == null) return@async
            list.adapter = ArrayAdapter(
                context,
                if (multiSelect) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice,
                users.map { it.title.orEmpty() }
            )
            // These ids come from the last tap or from the builder; any user whose id is absent is
            // unchecked.
            val selected = arguments.getStringArrayList(SELECTED_IDS).orEmpty()
            users.forEachIndexed { index, user -> list.setItemChecked(index, user.id in selected) }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.WHITE)
            // A clickable root consumes taps on its empty space.
            isClickable = true
            addView(TextView(context).apply { text = arguments.getString(TITLE); setPadding(32, 32, 32, 16); textSize = 20f })
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onDestroy() {
        // This runs when the fragment is destroyed, not its view, so a load may still finish
        // without a view; the check in the callback covers that.
        sdk.cancel()
        super.onDestroy()
    }

    internal companion object {
        const val TITLE = "title"
        const val MULTI_SELECT = "multi_select"
        const val ALLOW_CLEAR = "allow_clear"
        const val SELECTED_IDS = "selected_ids"
    }
}
