/*
 * The user travels as a JSON string in the arguments and is parsed back with the shared validating
 * mapper when the view is built. The view is assembled in code, stacked vertically: a toolbar, the
 * image header and a padded large name. With no user argument, the header is bound to null and the
 * name stays empty.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.views.UserProfilePrimaryImageView
import com.zendelix.showcase.framework.ModuleFragment

/**
 * A user's public profile: their pictures and name.
 */
class ProfileFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // A missing argument gives a null user, which the header and name then show as empty.
        val user = arguments?.getString(ARG_USER)?.let { com.zendelix.sdk.api.ObjectMappers.getSharedValidatingMapper().readValue(it, User::class.java) }
        val toolbar = Toolbar(context)
        val header = UserProfilePrimaryImageView(context, null)
        header.bindUser(oa, OAGlide.with(this), DateFormatHelper.getFormatter(context), user)
        val name = TextView(context).apply {
            text = user?.title
            setTextAppearance(android.R.style.TextAppearance_Large)
            // 16 dp converted to pixels for the screen density, for example 48 px at density 3.
            val padding = DimensionUtils.dpToPx(context, 16f)
            setPadding(padding, padding, padding, padding)
        }
        setupToolbar(toolbar)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(header)
            addView(name)
        }
    }

    companion object {
        private const val ARG_USER = "profile_user"

        @JvmStatic
        fun newInstance(context: Context?, user: User?) = ProfileFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", user?.title)
                user?.let { putString(ARG_USER, it.json.toString()) }
            }
        }
    }
}
