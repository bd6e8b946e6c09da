/*
 * Shows a selectable, scrollable text of debug values: the active recording's state, its track id
 * and voice guidance flag, and the announcements and notifications switches from the app settings.
 * The values are read once when the view is created, so the screen does not change while it stays
 * open.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.trackrecorder.ActiveRecording
import com.zendelix.showcase.framework.BaseFragment

/**
 * The debug screen (debug builds' menu): the state of the recording and the app's switches.
 */
class DebugFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val recording = ActiveRecording(context)
        val settings = OAApplication.getAppSettings(context)
        val padding = DimensionUtils.dpToPx(context, 16f)
        val text = TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            // Selectable so that values such as the track id can be copied.
            setTextIsSelectable(true)
            // A missing track id shows as "-", and without settings both switches show as "null".
            text = listOf(
                "recording: ${recording.state}",
                "track: ${recording.ooiId ?: "-"}",
                "voice guidance: ${recording.isNavigationTtsEnabled}",
                "announcements: ${settings?.isAnnouncementsEnabled}",
                "notifications: ${settings?.isNotificationsEnabled}",
            ).joinToString("\n")
        }
        return ScrollView(context).apply { addView(text) }
    }
}
