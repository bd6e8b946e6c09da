package com.zendelix.showcase.settings

import androidx.preference.Preference
import com.zendelix.alpenverein.R
import com.zendelix.showcase.framework.navigation.Navigator
import com.zendelix.showcase.settings.privatezones.EditPrivateZonesModuleFragment

/**
 * The privacy settings: usage analytics and error reports, kept where AnalyticsTracker reads them,
 * and the entry to the user's private zones.
 */
class PrivacySettingsFragment : PreferenceScreenFragment(R.xml.privacy_settings, "preferences_analytics") {

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key != "privacy_zones") return super.onPreferenceTreeClick(preference)
        (activity as? Navigator)?.open(EditPrivateZonesModuleFragment.newInstance(), null)
        return true
    }
    companion object {
        @JvmStatic
        fun newInstance(rootKey: String, showDividers: Boolean) = PrivacySettingsFragment().withArguments(rootKey, showDividers)
    }
}
