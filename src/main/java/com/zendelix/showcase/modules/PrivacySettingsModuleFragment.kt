/*
 * Hosts the community privacy settings screen as a module with a toolbar. onCreateView inflates
 * the layout and adds a PrivacySettingsFragment to the container only when the fragment is usable
 * and no restored child exists.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.settings.PrivacySettingsFragment
import com.zendelix.navigation.R as NavigationR

class PrivacySettingsModuleFragment : ModuleFragment() {

    private var settingsFragment: PrivacySettingsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ViewFinder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)

        setupToolbar(view.find<Toolbar>(R.id.toolbar))

        // A child restored after recreation is found here, which prevents a second copy from being
        // added.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PrivacySettingsFragment?

        if (FragmentUtils.canUse(this) && settingsFragment == null) {
            // It is created with the "privacy" key and false, unlike the notification module,
            // which passes true.
            val fragment = PrivacySettingsFragment.newInstance("privacy", false)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            settingsFragment = fragment
        }

        // The root view is marked attached before the framework receives it.
        return view.rootView.also { markAttached(it) }
    }

    companion object {
        @JvmStatic
        fun newInstance() = PrivacySettingsModuleFragment().apply {
            arguments = Bundle().apply {
                // Only the title resource id is passed; the screen needs no other arguments.
                putInt("module_title_id", NavigationR.string.community_privacy)
            }
        }
    }
}
