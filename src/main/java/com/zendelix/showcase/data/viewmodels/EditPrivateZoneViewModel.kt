package com.zendelix.showcase.data.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.ooieditor.UserProfileLiveData

/**
 * The user's private zones, kept in the account settings of their profile, and the new zone being
 * edited: its point, its title and its radius ([DEFAULT_RADIUS] meters). Saving or deleting a zone
 * stores the profile, which the sync sends to the server.
 */
class EditPrivateZoneViewModel(application: Application) : AndroidViewModel(application) {

    private val user = UserProfileLiveData.get(application)

    // The zone's map is drawn in the user's map style, so the zone is told again once the maps are known.
    private val privateZone = MediatorLiveData<PrivateZone?>().apply {
        value = PrivateZone.builder().build()
        addSource(UserMapsLiveData.get(application)) { value = value }
    }

    fun getUser(): LiveData<User> = user

    fun getPrivateZone(): LiveData<PrivateZone?> = privateZone

    fun hasLocation(): Boolean = privateZone.value?.json?.hasNonNull("point") == true

    fun updateTitle(title: String) {
        privateZone.value = zone().title(title).build()
    }

    fun updateGeometry(geoJson: GeoJson) {
        val point = geoJson.point ?: return
        privateZone.value = zone().point(point).distance(privateZone.value?.distance ?: DEFAULT_RADIUS).build()
    }

    /** Adds the zone to the profile; nothing without a point. */
    fun save() {
        val zone = privateZone.value?.takeIf { hasLocation() } ?: return
        updateZones { it + zone }
    }

    fun deletePrivateZone(index: Int) {
        updateZones { zones -> zones.filterIndexed { i, _ -> i != index } }
    }

    private fun zone() = privateZone.value?.newBuilder() ?: PrivateZone.builder()

    private fun updateZones(change: (List<PrivateZone>) -> List<PrivateZone>) {
        val profile = user.value ?: return
        val settings = profile.accountSettings ?: AccountSettings.builder().build()
        val zones = change(settings.privateZones.orEmpty())
        user.publish(profile.newBuilder().accountSettings(settings.newBuilder().privateZones(zones).build()).build())
        user.save()
    }

    companion object {
        const val DEFAULT_RADIUS = 500.0
    }
}
