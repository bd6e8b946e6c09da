package com.zendelix.showcase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The user's app settings, as the settings screens store them.
 */
public class AppSettings {

    public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String ANNOUNCEMENTS_ENABLED = "announcements_enabled";
    public static final String ADS_DISABLED = "ads_disabled";
    public static final String DEVELOPER_FORCE_RELOAD = "developer_force_reload";
    public static final String NAVIGATION_ENABLED = "navigation_enabled";
    public static final String DEVELOPER_MODE = "developer_mode";
    public static final String DEBUG_ENABLED = "debug_enabled";
    public static final String SKIP_SNAP_TO_NETWORK = "skip_snap_to_network";

    private final SharedPreferences preferences;

    /**
     * The developer switch: the lists offer their debug actions too.
     */
    public boolean isDebug() {
        return preferences.getBoolean(DEVELOPER_MODE, false);
    }

    public AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public boolean isAnnouncementsEnabled() {
        return preferences.getBoolean(ANNOUNCEMENTS_ENABLED, true);
    }

    public boolean isAdsDisabled() {
        return preferences.getBoolean(ADS_DISABLED, false);
    }

    /**
     * The developer setting that the map configuration is loaded anew from the server each time.
     */
    public boolean isForceReloadEnabled() {
        return preferences.getBoolean(DEVELOPER_FORCE_RELOAD, false);
    }

    /**
     * The setting that turns the navigation on where the build leaves it off.
     */
    public boolean isNavigationEnabled() {
        return preferences.getBoolean(NAVIGATION_ENABLED, false);
    }

    /**
     * The developer setting that shows debugging information, such as the figures of a recording.
     */
    public boolean isDebugEnabled() {
        return preferences.getBoolean(DEBUG_ENABLED, false);
    }

    /**
     * The developer setting that navigation routes keep their line instead of being snapped onto
     * the ways.
     */
    public boolean isSkipSnapToNetworkEnabled() {
        return preferences.getBoolean(SKIP_SNAP_TO_NETWORK, false);
    }
}
