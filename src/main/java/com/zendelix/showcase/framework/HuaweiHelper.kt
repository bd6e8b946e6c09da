package com.zendelix.showcase.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Phones of this maker stop apps in the background unless the user allows them in the maker's
 * battery settings.
 */
object HuaweiHelper {

    private val SETTINGS = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")

    @JvmStatic
    fun isHuawei(context: Context): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    /** The maker's settings screen that lets the app run in the background; null where the phone has none. */
    @JvmStatic
    fun createSettingsIntent(context: Context): Intent? =
        Intent().setComponent(SETTINGS).takeIf { it.resolveActivity(context.packageManager) != null }
}
