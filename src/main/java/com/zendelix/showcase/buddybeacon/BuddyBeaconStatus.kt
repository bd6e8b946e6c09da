package com.zendelix.showcase.buddybeacon

import androidx.annotation.ColorRes
import com.zendelix.alpenverein.R

/**
 * How fresh a buddy's last shared position is, with the colour of its status dot.
 */
enum class BuddyBeaconStatus(@ColorRes private val colorRes: Int) {
    ACTIVE(R.color.buddy_beacon_active),
    OLD(R.color.buddy_beacon_old);

    @ColorRes
    fun colorRes(): Int = colorRes
}
