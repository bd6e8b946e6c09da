/*
 * Robolectric test loads three guides from the local server and drives AudioPlayerManager's
 * playlist. play() starts a guide, addDetailedItems and addDetailedAfter change the queue, and
 * queue() reads the media ids of the Player captured in onPlayerItemChanged. Each step asserts the
 * resulting list of ids.
 */
package com.zendelix.showcase.content.audioguide.player

import com.google.android.exoplayer2.Player
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioGuidePlaylistTest : PlatformServerTest() {

    @Test
    fun thePlaylistAddsGuidesInsertsBeforeAReferenceAndRefusesOneNotInIt() {
        // associateBy keys the loaded guides by id, so the destructuring below follows the
        // requested order whatever order the server returns.
        val guides = oax.contents().loadOois(listOf("9301", "9302", "5001"), null).sync()!!.associateBy { it.id }
        val (basilika, hungerburg, altstadt) = listOf("9301", "9302", "5001").map { guides.getValue(it) }
        val manager = AudioPlayerManager.getInstance(context)
        var player: Player? = null
        manager.addListener(object : AudioPlayerManager.PlayerListener {
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onPlaybackChanged(isPlaying: Boolean) {}
            override fun onPlayerItemChanged(p: Player?, newItem: OoiDetailed?) { player = p }
        })
        // Reads the queue from the captured Player; it throws if no item change has been reported
        // yet.
        fun queue() = (0 until player!!.mediaItemCount).map { player!!.getMediaItemAt(it).mediaId }

        // A guide plays; one added to the playlist follows it.
        manager.play(basilika)
        manager.playlist.addDetailedItems(listOf(hungerburg))
        assertEquals(listOf("9311", "9312", "9313"), queue())

        // Inserted before the reference.
        manager.play(hungerburg)
        manager.playlist.addDetailedAfter(basilika, hungerburg)
        assertEquals(listOf("9311", "9312", "9313"), queue())

        // A reference that is not in the playlist: nothing is added.
        manager.playlist.addDetailedAfter(basilika, altstadt)
        assertEquals(listOf("9311", "9312", "9313"), queue())
    }
}
