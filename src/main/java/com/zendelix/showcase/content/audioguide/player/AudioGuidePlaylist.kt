package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.zendelix.framework.SingletonHolder
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import java.util.LinkedList

/**
 * An audio guide playlist manager with managed list of {@link OoiDetailed} items
 */
class AudioGuidePlaylist private constructor(private val context: Context) {
    // region == Singleton Holder ==
    companion object : SingletonHolder<AudioGuidePlaylist, Context>(::AudioGuidePlaylist)
    // endregion

    // region == Public API ==

    private var listener: Listener? = null

    /**
     * This holds all {@link OoiDetailed} items that were added to this audio guide playlist
     */
    private val detailedList: LinkedList<OoiDetailed> = LinkedList()

    /**
     * This holds audio guide sequence of {@link MediaItem} created from
     * detailed audio guide items and their ordered list of {@link Image}
     */
    private val mediaItems: LinkedList<MediaItem> = LinkedList()

    /**
     * Adds <code>OoiDetailed</code> audio guide item to the end of the playlist
     */
    fun addDetailedItems(items: List<OoiDetailed>?) {
        // A null or empty list leaves the playlist and listener untouched.
        if (items.isNullOrEmpty()) return

        // Collect audio guide items not yet in the playlist to load them as media items
        val toLoad: MutableList<OoiDetailed> = mutableListOf()
        items.forEach { ooi ->
            if (!detailedList.contains(ooi)) {
                toLoad.add(ooi)
                AnalyticsTracker.trackAudioguideHit(ooi.type.mRawValue,
                        ooi.asSnippet().category?.id,
                        ooi.id,
                        ooi.title.orEmpty())
            }
        }

        // Every item was already present, so no media is loaded and the listener is not called.
        if (toLoad.isEmpty()) return

        // The new items go into detailedList and their media loading starts under the same lock.
        synchronized(detailedList) {
            detailedList.addAll(toLoad)
            loadMediaItems(toLoad)
        }
    }

    /**
     * Insert detailed audio guide item at the position of the reference item in already loaded playlist,
     * else at the start.
     */
    fun addDetailedAfter(ooi: OoiDetailed?, reference: OoiDetailed?) {
        // An item without extractable images is never inserted.
        val images = ooi?.let { PlayerMediaUtils.extractImages(it) }
        if (images.isNullOrEmpty()) return

        // Holds the reference's own index, so detailedList.add(pos) puts the new item where the
        // reference was and moves the reference back one place.
        var pos = if (reference == null) 0
        else detailedList.indexOf(reference)
        // A reference that is not in the playlist refuses the item.
        if (pos < 0) return

        var index = 0
        // If no reference just insert at the start
        if (reference == null) {
            // With no reference, the item and its media both go to index 0.
            insertDetailedAt(ooi, pos, index)
            return
        }
        // Extract reference images
        val referenceImages = PlayerMediaUtils.extractImages(reference) ?: return

        // Load reference MediaItem
        PlayerMediaUtils.createMediaItems(referenceImages, context) { referenceMedia ->
            index = mediaItems.indexOf(referenceMedia[0])
            // Runs from the createMediaItems callback; index is where the reference's first media
            // item sits in mediaItems.
            if (index >= 0) insertDetailedAt(ooi, pos, index)
        }
    }

    /**
     * Find item containing given image id
     * @param imageId id of one of the item's images
     * @return <code>OoiDetailed</code> item if found, else null
     */
    fun findByImageId(imageId: String?): OoiDetailed? {
        // A null or empty id, or an empty playlist, returns null.
        if (imageId.isNullOrEmpty() || detailedList.isEmpty()) return null

        // The first item in playlist order with a matching image id wins.
        detailedList.forEach { ooi ->
            ooi.images.forEach { image ->
                if (image.id == imageId) return ooi
            }
        }

        return null
    }

    fun getTitleByImageId(imageId: String?): String? {
        return findByImageId(imageId)?.title
    }

    fun clear() {
        // Each list is cleared under its own lock, one after the other.
        synchronized(mediaItems) { mediaItems.clear() }
        synchronized(detailedList) { detailedList.clear() }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun getMediaItem(index: Int): MediaItem? {
        // An out-of-range index returns null instead of throwing.
        if (mediaItems.isNotEmpty() && index < mediaItems.size && index >= 0) {
            return mediaItems[index]
        }

        return null
    }
    // endregion ===============================================================================

    // region == Local impl. ==

    private fun insertDetailedAt(ooi: OoiDetailed?, position: Int, index: Int) {
        ooi?.let {
            synchronized(detailedList) {
                // Insert audio reference item to detailed list
                detailedList.add(position, it)
                // Insert relative audio guide MediaItem for given index
                PlayerMediaUtils.extractImages(it)
                    ?.let { images ->
                        PlayerMediaUtils.createMediaItems(images, context) { media ->
                            insertMediaItemsAt(this@AudioGuidePlaylist, index, media)
                        }
                    }
            }
        }
    }
    // endregion ===============================================================================

    // region == Private Impl. resolve playable audio ==
    /**
     * Resolve list of audio guide ready media items for the player
     * @param audioGuides <code>List</code> of audio guide items to load
     */
    private fun loadMediaItems(audioGuides: List<OoiDetailed>) {
        val mediaPlayables = mutableListOf<List<Image>>()
        // Items without images add nothing. All images are flattened in playlist order so one
        // createMediaItems call covers the batch.
        audioGuides.forEach { ooiDetailed ->
            PlayerMediaUtils.extractImages(ooiDetailed)
                ?.let { imageList ->
                    mediaPlayables.add(imageList)
                }
        }

        PlayerMediaUtils.createMediaItems(mediaPlayables.flatten(), context) { mapped ->
            appendMediaItems(this@AudioGuidePlaylist, mapped)
        }
    }
    // endregion ===============================================================================

    // region == Media item callbacks ==

    private fun appendMediaItems(playlist: AudioGuidePlaylist, mediaItemList: List<MediaItem>) {
        // An empty result neither changes the list nor notifies the listener.
        if (mediaItemList.isEmpty()) return

        synchronized(playlist.mediaItems) {
            // This is the size before appending. With 3 items held and 2 loaded, the listener gets
            // onItemsInserted(3, those 2).
            val startInsertIndex = playlist.mediaItems.size
            // Add loaded media items to playable list
            playlist.mediaItems.addAll(mediaItemList)
            // Notify adapter caller for new items insertion
            if (playlist.mediaItems.size > 0 && startInsertIndex == 0) {
                // The list started empty, so the batch is reported as a plain addition.
                playlist.listener?.onItemsAdded(mediaItemList)
            } else {
                playlist.listener?.onItemsInserted(startInsertIndex, mediaItemList)
            }
        }
    }

    private fun insertMediaItemsAt(playlist: AudioGuidePlaylist, index: Int, items: List<MediaItem>) {
        playlist.mediaItems.addAll(index, items)
        // Reports the items without their position, unlike onItemsInserted.
        playlist.listener?.onItemsAdded(items)
    }
    // endregion ===============================================================================

    // region == Listener ==
    interface Listener {
        fun onItemsAdded(mediaItems: List<MediaItem>)

        fun onItemsInserted(position: Int, mediaItems: List<MediaItem>)
    }
    // endregion ===============================================================================

}
