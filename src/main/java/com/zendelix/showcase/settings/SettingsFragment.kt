package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.PreferenceScreenFragment.Companion.withArguments

/**
 * One screen of the storage settings (how the user's content is synced and kept), from its key.
 */
class SettingsFragment : ModuleFragment() {

    /** The storage settings, kept where the repositories read them. */
    class StorageSettingsFragment : PreferenceScreenFragment(R.xml.app_storage_settings, "repository_manager_settings")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ViewFinder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)
        setupToolbar(view.find<Toolbar>(R.id.toolbar))
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val screen = StorageSettingsFragment().withArguments(requireArguments().getString(ARG_KEY).orEmpty(), true)
            childFragmentManager.beginTransaction().add(R.id.fragment_container, screen).commit()
        }
        return view.rootView.also { markAttached(it) }
    }

    companion object {
        private const val ARG_KEY = "preference_screen_key"

        @JvmStatic
        fun newInstance(prefScreenKey: String, title: String) = SettingsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, prefScreenKey)
                putString("module_title", title)
            }
        }
    }
}
