package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.View
import androidx.annotation.XmlRes
import androidx.core.os.bundleOf
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen from a preferences resource, shown from its root key, with or without
 * dividers, stored in the named preferences (null: the app's default ones).
 */
abstract class PreferenceScreenFragment(
    @XmlRes private val preferencesResource: Int,
    private val preferencesName: String? = null
) : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferencesName?.let { preferenceManager.sharedPreferencesName = it }
        setPreferencesFromResource(preferencesResource, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments?.getBoolean(SHOW_DIVIDERS) == false) setDivider(null)
    }

    companion object {
        private const val SHOW_DIVIDERS = "show_dividers"

        fun <T : PreferenceScreenFragment> T.withArguments(rootKey: String, showDividers: Boolean): T = apply {
            arguments = bundleOf(ARG_PREFERENCE_ROOT to rootKey, SHOW_DIVIDERS to showDividers)
        }
    }
}
