package com.zendelix.showcase.settings

import com.zendelix.alpenverein.R

/**
 * The privacy settings: usage analytics and error reports, kept where AnalyticsTracker reads them.
 */
class PrivacySettingsFragment : PreferenceScreenFragment(R.xml.privacy_settings, "preferences_analytics") {
    companion object {
        @JvmStatic
        fun newInstance(rootKey: String, showDividers: Boolean) = PrivacySettingsFragment().withArguments(rootKey, showDividers)
    }
}
