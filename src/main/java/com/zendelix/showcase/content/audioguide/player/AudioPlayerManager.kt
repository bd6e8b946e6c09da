package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.HttpUrl.Companion.toHttpUrl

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
     * without audio is not played.
     */
    fun play(guide: OoiDetailed) {
        val server = OAX(context).configuration.apiServer.value.toHttpUrl()
        // A relative URL is a file of the platform's server.
        val audio = guide.images.mapNotNull { image -> image.audioInfo?.url?.takeIf { it.isNotEmpty() }?.let { server.resolve(it) } }
        if (audio.isEmpty()) return
        val player = player ?: createPlayer().also { player = it }
        player.setMediaItems(audio.map { MediaItem.fromUri(it.toString()) })
        player.prepare()
        player.play()
        currentItem = guide
        listeners.toList().forEach { it.onPlayerItemChanged(player, guide) }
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
