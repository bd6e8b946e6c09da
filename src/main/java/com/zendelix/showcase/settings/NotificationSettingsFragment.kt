package com.zendelix.showcase.settings

import com.zendelix.alpenverein.R

/**
 * The notification settings: notifications while recording and spoken announcements (AppSettings).
 */
class NotificationSettingsFragment : PreferenceScreenFragment(R.xml.notification_settings) {
    companion object {
        @JvmStatic
        fun newInstance(rootKey: String, showDividers: Boolean) = NotificationSettingsFragment().withArguments(rootKey, showDividers)
    }
}
