package com.zendelix.showcase.trackrecorder

import android.content.Context
import com.zendelix.datacollector.DataCollector.DataCollectorStatus

/**
 * The state of the recording under way and its settings, kept in the preferences so that they
 * outlive the recorder service.
 */
class ActiveRecording(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    var state: DataCollectorStatus
        get() = DataCollectorStatus.entries.firstOrNull { it.name == preferences.getString(KEY_STATE, null) }
            ?: DataCollectorStatus.STOPPED
        set(value) = preferences.edit().putString(KEY_STATE, value.name).apply()

    /**
     * Whether the navigation's guidance is spoken.
     */
    var isNavigationTtsEnabled: Boolean
        get() = preferences.getBoolean(KEY_NAVIGATION_TTS_ENABLED, true)
        set(value) = preferences.edit().putBoolean(KEY_NAVIGATION_TTS_ENABLED, value).apply()

    /**
     * Whether the navigation's events (route found, lost, changed) are signalled by a sound.
     */
    val isNavigationSoundEnabled: Boolean
        get() = preferences.getBoolean("navigation_sound_enabled", true)

    /**
     * A recording is started and not paused.
     */
    fun isRecording(): Boolean = state == DataCollectorStatus.STARTED

    /**
     * A recording is started, running or paused.
     */
    val isActive: Boolean
        get() = state != DataCollectorStatus.STOPPED

    /**
     * The id of the track being recorded.
     */
    val ooiId: String? get() = preferences.getString(KEY_TRACK_ID, null)

    fun storeTrackId(id: String?) = preferences.edit().putString(KEY_TRACK_ID, id).apply()

    /**
     * How the recording follows its template; null before one was chosen.
     */
    val templateMode: TrackRecorder.TemplateMode?
        get() = TrackRecorder.TemplateMode.entries.firstOrNull { it.name == preferences.getString(KEY_TEMPLATE_MODE, null) }

    fun storeTemplateMode(mode: TrackRecorder.TemplateMode) = preferences.edit().putString(KEY_TEMPLATE_MODE, mode.name).apply()

    companion object {
        /** Tells the listener of each change of the recording's state and settings. */
        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener)

        private const val PREFERENCES = "active_recording"
        private const val KEY_STATE = "state"
        private const val KEY_NAVIGATION_TTS_ENABLED = "navigation_tts_enabled"
        private const val KEY_TRACK_ID = "track_id"
        private const val KEY_TEMPLATE_MODE = "template_mode"
    }
}
