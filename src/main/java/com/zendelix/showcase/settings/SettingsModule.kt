package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.ooieditor.UserProfileLiveData

/**
 * The user's membership: whether it is a pro membership, and its level.
 */
class SettingsModule : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val toolbar = Toolbar(context)
        val membership = TextView(context).apply {
            val padding = DimensionUtils.dpToPx(context, 16f)
            setPadding(padding, padding, padding, padding)
        }
        UserProfileLiveData.get(requireActivity().application).observe(viewLifecycleOwner) { user ->
            val level = user?.membership
            membership.text = when {
                level == null -> getString(R.string.membership_none)
                level.isProUser() -> getString(R.string.membership_pro, level.level)
                else -> getString(R.string.membership_basic)
            }
        }
        setupToolbar(toolbar)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(membership)
        }
    }

    class Factory {
        fun newInstance() = SettingsModule().apply { arguments = Bundle().apply { putInt("module_title_id", R.string.membership_title) } }
    }

    companion object {
        @JvmField
        val factory = Factory()
    }
}
