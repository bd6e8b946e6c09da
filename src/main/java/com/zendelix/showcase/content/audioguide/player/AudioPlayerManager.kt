package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The app's audio guide player: plays the audio of one audio guide at a time with ExoPlayer,
 * knows which guide that is, and tells its listeners when the guide, the playback or the loading
 * changes. Used from the main thread.
 */
class AudioPlayerManager private constructor(private val context: Context) {

    interface PlayerListener {
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlaybackChanged(isPlaying: Boolean)
        fun onPlayerItemChanged(player: Player?, newItem: OoiDetailed?)
    }

    private val listeners = mutableListOf<PlayerListener>()
    private var player: SimpleExoPlayer? = null
    private var currentItem: OoiDetailed? = null

    fun getCurrentItem(): OoiDetailed? = currentItem

    fun addListener(listener: PlayerListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Plays the audio of the guide's pictures, one after the other, from the start; a guide
     * without audio is not played. The guide starts the playlist anew; guides added to the
     * playlist later join the player's queue where the playlist puts them.
     */
    fun play(guide: OoiDetailed) {
        if (PlayerMediaUtils.extractImages(guide) == null) return
        val player = player ?: createPlayer().also { player = it }
        player.clearMediaItems()
        playlist.clear()
        playlist.setListener(queue)
        playlist.addDetailedItems(listOf(guide))
        currentItem = guide
        listeners.toList().forEach { it.onPlayerItemChanged(player, guide) }
    }

    /** The guides in the player's queue, in its order. */
    val playlist: AudioGuidePlaylist get() = AudioGuidePlaylist[context]

    private val queue = object : AudioGuidePlaylist.Listener {
        override fun onItemsAdded(mediaItems: List<MediaItem>) {
            val player = player ?: return
            if (player.mediaItemCount == 0) {
                player.setMediaItems(mediaItems)
                player.prepare()
                player.play()
            } else {
                // Items inserted before a reference: they stand in the playlist where they go.
                val index = generateSequence(0) { it + 1 }.map { playlist.getMediaItem(it) }.takeWhile { it != null }.indexOf(mediaItems[0])
                player.addMediaItems(index, mediaItems)
            }
        }

        override fun onItemsInserted(position: Int, mediaItems: List<MediaItem>) {
            player?.addMediaItems(position, mediaItems)
        }
    }

    private fun createPlayer() = SimpleExoPlayer.Builder(context).build().apply {
        addListener(object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                listeners.toList().forEach { it.onLoadingChanged(isLoading) }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listeners.toList().forEach { it.onPlaybackChanged(isPlaying) }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                listeners.toList().forEach { it.onPlaybackChanged(false) }
            }
        })
    }

    companion object : SingletonHolder<AudioPlayerManager, Context>(::AudioPlayerManager) {
        @JvmStatic
        fun getInstance(context: Context): AudioPlayerManager = get(context.applicationContext)
    }
}
