package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.icons.safeBuilder
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * Load and save an [OoiDetailed].
 *
 * After loading we keep a local copy (possibly different from the data in the db).
 * The `LiveData` will reflect this local copy. Use the methods provided to edit
 * the [OoiDetailed] and to save any changes.
 *
 * @param ooiId Optional - if not provided [Repository.newItem] will be called on the
 * repository
 * @param initialArgs Optional - passed to [Repository.newItem]
 * @param intentFilters Optional - passed to [ReceiverLiveData].
 */
abstract class OoiEditViewModel<T : OoiDetailed> constructor(
    application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: ForeignContentRepository<T>?,
    private var ooiId: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<IntentFilter>?
) : ReceiverLiveData<T>(application, intentFilters) {

    fun getOoiId(): String? {
        return ooiId
    }

    /**
     * Enabled by default.
     *
     * When enabled, the current user is set as [Author] of newly created content: the
     * user's primary image becomes [Author.getProfileImageId] and the user's title the
     * name of the [Author]. The current user's [Source] will also be assigned to an object.
     */
    protected open val isEnabled: Boolean = true

    protected var activeRepository = repository
        private set

    val activeRepositoryType: Repository.Type
        get() = activeRepository.type

    private var saving = false
    private val pendingCallbacks: Queue<(() -> Unit)> = LinkedList()

    /**
     * The foreign repository is passed separately and only becomes active in load(), so the
     * primary repository must be an ordinary one.
     */
    init {
        if (repository is ForeignContentRepository<*>) {
            throw IllegalArgumentException("repository must not be a ForeignContentRepository")
        }
    }

    override fun load() {
        val id = ooiId
        // With no id, a new item is created only when isRemote is false; otherwise the current
        // value is posted again unchanged.
        if (id == null) {
            if (!isRemote) {
                // Create a new and empty item
                postValue(repository.newItem(initialArgs))
            } else {
                // No change
                postValue(value)
            }
        } else {
            // The local repository always wins; the foreign repository is tried only when it
            // returns no load task.
            val localLoadTask = repository.load(id)
            if (localLoadTask != null) {
                // load locally
                localLoadTask.async { item -> setValue(item) }
                return
            }

            // The foreign path needs both the dms__enabled flag and a foreign repository; if
            // either is missing, the result is null.
            if (app.resources.getBoolean(R.bool.dms__enabled)) {
                val foreignRepo = foreignRepository
                if (foreignRepo != null) {
                    // This switch persists, so every later save, image and sync call goes to the
                    // foreign repository.
                    activeRepository = foreignRepo

                    // Without a local copy, prepareEdit replaces load and yields the item to edit.
                    if (!hasLocalCopy()) {
                        // Preparation needed in the repository before editing/updating
                        foreignRepo.prepareEdit(id).async { item -> postValue(item) }
                        return
                    }

                    val loadTask = foreignRepo.load(id)
                    if (loadTask != null) {
                        loadTask.async { item -> postValue(item) }
                        return
                    }
                }
            }

            // Ouch
            postValue(null)
        }
    }

    /**
     * Override this to create new copies of the original object that are
     * reflecting the changes made.
     */
    protected abstract fun applyChanges(data: T, changes: (OoiDetailedBuilder<*, *>.() -> Unit)): T

    /**
     * Saves the current item in the database.
     *
     * If it's a new object it will be created and the creation will sync in
     * the background. If the item is already existing in the database the
     * default behaviour is to update the existing data in the database.
     */
    open fun save() {
        save(onItemSaved = null)
    }

    /**
     * While a save is running, no second request is issued; the callback is queued and runs when
     * the running save completes.
     */
    fun save(
        scheduleSync: Boolean = true,
        onItemSaved: (() -> Unit)?
    ) {
        if (saving) {
            onItemSaved?.let { pendingCallbacks.add(it) }
            return
        }

        // This builds the same request the when block below would send; a null task from the
        // repository means nothing to do.
        if (!hasPendingChanges()) {
            /*
             There are no pending changes for other views to observe.
             That's a LiveData thing - no loaded item -> no save.
             */
            return
        }

        val currentOoi = value

        // Create when there is no id yet, update when an id and an item exist, and delete the
        // stored item when the item was cleared. The last two need isRemote.
        when {
            (ooiId == null && currentOoi != null) -> {
                // Set before the async call so that re-entrant save() calls are queued rather than
                // duplicated.
                saving = true
                onItemSaved?.let { pendingCallbacks.add(it) }

                // The create is deferred until the user profile emits once, because the author
                // comes from it.
                if (isEnabled) {
                    /*
                     * Set the current user as author of this content.
                     */
                    LiveDataUtils.observeOnce(UserProfileLiveData.get(app)) { user ->
                        val updated = ensureMetaForUser(currentOoi, user)
                        activeRepository.create(updated).async(
                            createSaveCallback(
                                this,
                                activeRepository.type,
                                scheduleSync,
                                false
                            )
                        )
                    }
                } else {
                    activeRepository.create(currentOoi).async(
                        createSaveCallback(
                            this, activeRepository.type,
                            scheduleSync, false
                        )
                    )
                }
            }
            (isRemote && ooiId != null && currentOoi != null) -> {
                saving = true
                onItemSaved?.let { pendingCallbacks.add(it) }

                activeRepository.update(currentOoi)
                    .async(
                        createSaveCallback(
                            this,
                            activeRepository.type,
                            scheduleSync,
                            false
                        )
                    )
            }
            (isRemote && ooiId != null && currentOoi == null) -> {
                saving = true
                onItemSaved?.let { pendingCallbacks.add(it) }

                activeRepository.delete(getStoredItem())
                    .async(
                        createSaveCallback(
                            this,
                            activeRepository.type,
                            scheduleSync,
                            true
                        )
                    )
            }
            else -> {
                // No change or no item to create/update/delete
            }
        }
    }

    override fun clearPending() {
        // Reset before the callbacks run, so a callback sees no save in progress.
        saving = false
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { callback -> callback.invoke() }
        super.clearPending()
    }

    /**
     * The create, update and delete requests are built only to test for null; none is run here.
     */
    open fun hasPendingChanges(): Boolean {
        val currentOoi = value
        return when {
            (ooiId == null && currentOoi != null) -> {
                // Check the creation request
                activeRepository.create(currentOoi) != null
            }
            (isRemote && ooiId != null && currentOoi != null) -> {
                activeRepository.update(currentOoi) != null
            }
            (isRemote && ooiId != null && currentOoi == null) -> {
                // Check the deletion request
                activeRepository.delete(getStoredItem()) != null
            }
            else -> {
                false
            }
        }
    }

    protected open fun ensureMetaForUser(data: T, user: User?): T {
        // Meta is rebuilt only for a known user and only if author or source is missing, or if DMS
        // is enabled and no permissions are set.
        if (user != null &&
            (data.meta?.author == null || data.meta?.source == null
                    || (app.resources.getBoolean(R.bool.dms__enabled) &&
                    !data.meta?.permissions.orEmpty().any()))
        ) {
            return applyChanges(data) {
                meta(createMetaIfMissing(data.type, data.meta, user))
            }
        }

        return data
    }

    /**
     * Returns false when no item is loaded. An image with the IS_PRIMARY relation also becomes the
     * primary image.
     */
    fun addImage(image: Image): Boolean {
        val currentOoi = value ?: return false

        val updated = applyChanges(currentOoi) {
            addImage(image, true)
            if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                primaryImage(image)
            }
        }

        publish(updated)
        return true
    }

    fun createImage(image: Image): Boolean {
        val currentOoi = value ?: return false
        // The first image of an item without a primary image is marked IS_PRIMARY.
        val imageToCreate = when (currentOoi.primaryImage) {
            // Set the first added image as primary image
            null -> image.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build()
            else -> image
        }
        // True means the create task was started, not that the image was stored.
        return activeRepository.createImage(imageToCreate)?.let { imageTask ->
            imageTask.async { img ->
                img?.let { _ ->
                    addImage(img)

                    /*
                     * Set the current user as author of this image.
                     */
                    LiveDataUtils.observeOnce(UserProfileLiveData.get(app)) { user ->
                        val meta = img.newBuilder().meta(
                            createMetaIfMissing(img.type, img.meta, user)
                        ).build()

                        // The image is added a second time, now carrying meta built from the
                        // current user.
                        addImage(meta)
                    }
                }
            }
            true
        } ?: false
    }

    fun removeImage(image: Image): Boolean {
        val currentOoi = value ?: return false

        val updated = applyChanges(currentOoi) {
            removeImage(image)
            // The primary image is cleared when the removed image is flagged primary or is the
            // current primary.
            if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY) || currentOoi.primaryImage == image) {
                primaryImage(null)
            }
        }

        publish(updated)
        return true
    }

    /**
     * Create the fitting image object for the current OOI.
     */
    fun newImage(uri: String): Image? {
        // Null until the current item has an id.
        return if (value?.id == null) null else activeRepository.newImage(uri, (value?.id))
    }

    private fun createMetaIfMissing(
        type: OoiType,
        meta: Meta?,
        user: User
    ): Meta {
        // An existing author is kept; otherwise one is built from the user with workflow
        // PUBLISHED.
        val author = meta?.author ?: Author.builder()
            .id(user.id)
            .workflow(Meta.WorkflowState.PUBLISHED)
            .profileImageId(user.primaryImage?.id)
            .name(user.title)
            .build()

        // Falls back to the user's source and may stay null.
        val source = meta?.source ?: user.meta?.source

        return if (app.resources.getBoolean(R.bool.dms__enabled)) {
            val permissions =
                if (!meta?.permissions.isNullOrEmpty()) {
                    meta?.permissions
                } else {
                    user.permissions
                        ?.content
                        ?.firstOrNull { it.type == type }
                        ?.permissions
                        ?.mapNotNull { Permission.from(it.mRawValue.removeSuffix("Of")) }
                        ?.toSet()
                }

            meta.safeBuilder().author(author).source(source).permissions(permissions).build()
        } else {
            // Without DMS, existing permissions are carried over unchanged and nothing is derived
            // from the user.
            meta.safeBuilder().author(author).source(source).permissions(meta?.permissions).build()
        }
    }

    companion object {
        /**
         * The type variable `T` is provided at the method level so we can completely avoid
         * casting to `Class<T>`.
         */
        private fun <T : OoiDetailed> createSaveCallback(
            viewModel: OoiEditViewModel<T>,
            type: Repository.Type,
            scheduleSync: Boolean,
            kill: Boolean
        ): (T?) -> Unit {
            // Weak, so a pending task does not keep the view model alive; sync is still requested
            // if it is gone.
            val ooi = WeakReference(viewModel)
            val app = viewModel.app

            return { item: T? ->
                when {
                    // A null result keeps the value and requests no sync; only the running save ends.
                    item != null -> {
                        ooi.get()?.let {
                            // The save ends before the value is set, so what it stored replaces
                            // the local edits; queued callbacks run after the id and value are
                            // updated.
                            val callbacks = it.pendingCallbacks.toList()
                            it.pendingCallbacks.clear()
                            it.clearPending()

                            if (kill) {
                                // After a delete, the null id and null value make further saves
                                // no-ops.
                                it.ooiId = null
                                it.value = null
                            } else {
                                // Storing the new id moves later saves off the create path. It is
                                // the local id: the backend id stays empty until the item is synced.
                                it.ooiId = SyncUtils.getLocalId(item) ?: item.id
                                it.value = item
                            }
                            callbacks.forEach { callback -> callback.invoke() }
                        }

                        if (scheduleSync) {
                            RepositoryManager.instance(app).requestSync(type)
                        }
                    }
                    else -> {
                        // Nothing was saved
                        ooi.get()?.saving = false
                    }
                }
            }
        }
    }
}
