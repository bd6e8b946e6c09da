package com.zendelix.framework

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Runtime permissions: asks for what is missing and reads what the granted ones give.
 */
object PermissionUtils {
    const val REQUEST_CAMERA = 41

    /** True when the camera may be used; otherwise asks the user, the answer going to the fragment. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun requestCameraPermission(fragment: Fragment): Boolean {
        if (isGranted(fragment.requireContext(), Manifest.permission.CAMERA)) return true
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        return false
    }

    /** The last known position of the device, where location may be used and there is one. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(context: Context): Location? {
        if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /**
     * True when the answer to one of these requests grants all it asked for; otherwise shows the
     * message why it is needed.
     */
    @JvmStatic
    fun requestPermissionHandler(
        context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray, @StringRes message: Int
    ): Boolean {
        if (requestCode != REQUEST_CAMERA || permissions.isEmpty()) return false
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) return true
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        return false
    }

    const val REQUEST_LOCATION = 42

    /** True when the position may be used; otherwise asks the user, the answer going to the fragment. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun hasLocationPermission(fragment: Fragment): Boolean {
        if (isGranted(fragment.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) return true
        fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        return false
    }

    /** True when the answer is to the location request and grants the precise position. */
    @JvmStatic
    fun onLocationPermissionResult(context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        requestCode == REQUEST_LOCATION && permissions.indices.any {
            permissions[it] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        } && isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Whether the GPS is switched on. */
    @JvmStatic
    fun isGpsEnabled(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return try {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** Whether the device has a GPS receiver of its own. */
    @JvmStatic
    fun isGpsAvailable(context: Context?): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) == true

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
