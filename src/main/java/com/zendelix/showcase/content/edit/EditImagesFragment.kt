/*
 * Shows a horizontal strip of images for editing, led by a camera tile, and passes new images and
 * per-image actions to an EditImagesListener. Tapping the camera tile checks for a user, then
 * opens a camera-or-gallery choice dialog or goes straight to the gallery; results come back
 * through onDialogResult and onActivityResult. Gallery picks are copied by CopyFileDialogFragment
 * before onUriSelected reports them. Tapping an image opens an action dialog whose item index maps
 * to ImageAction. The adapter's image list and the pending camera uri are the shared state, and
 * both are saved in the instance state.
 */
package com.zendelix.showcase.content.edit

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.alpenverein.R
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.CopyFileDialogFragment
import com.zendelix.showcase.community.photo.CameraHelper
import com.zendelix.showcase.content.image.ImageLoader
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.skyline.R as SkylineR

class EditImagesFragment : BaseFragment(),
    CopyFileDialogFragment.OnUriSelectedListener,
    TransitionNames.SharedElementsHost,
    AlertDialogFragment.ChoiceDialogListener {

    /**
     * Receiver for everything the fragment produces; the fragment never changes its own image list
     * in response, so the host must call setImages to show changes.
     */
    interface EditImagesListener {
        fun onSeeAllRequested(fragment: EditImagesFragment)
        fun onImageSelected(fragment: EditImagesFragment, imageUri: Uri, imageLocation: Location?)
        fun onImageAction(
            fragment: EditImagesFragment,
            imageId: String,
            imageAction: ImageAction
        )
    }

    /**
     * Declaration order matches the dialog item indices 0 to 3 in onDialogResult and the string
     * order built in onImageClick; reordering one needs the others changed too.
     */
    enum class ImageAction {
        VIEW, SET_PRIMARY, EDIT, REMOVE
    }

    /**
     * Every use goes through a safe call, so with a null listener all callbacks are silently
     * dropped.
     */
    @BaseFragment.FragmentArgument
    private var listener: EditImagesListener? = null

    private lateinit var adapter: ImageAdapter
    private var recyclerView: RecyclerView? = null
    private var emptyHint: TextView? = null
    /**
     * Destination of the current camera capture: set in startCameraCapture, read when request code
     * 1 returns, and saved so it survives the fragment being recreated while the camera is open.
     */
    private var imageUri: Uri? = null

    companion object {
        private const val IMAGES = "images"
        private const val IMAGE_URI = "image_uri"

        @JvmStatic
        fun newInstance(headerTitle: String?): EditImagesFragment {
            return EditImagesFragment().apply {
                arguments = Bundle().apply {
                    putString("header_title", headerTitle)
                }
            }
        }
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }

        // The adapter must exist before restoring state, since setImages delegates to it;
        // setImages called before onCreate would hit the uninitialized lateinit.
        adapter = ImageAdapter()

        if (savedInstanceState != null) {
            val images = BundleUtils.getImages(savedInstanceState, IMAGES)
            setImages(images)
            // The uri is stored as a string and parsed back; absent means no capture was pending.
            imageUri = savedInstanceState.getString(IMAGE_URI)?.let<String, Uri> { Uri.parse(it) }
        }
    }

    fun setImages(images: List<Image>) = adapter.replaceImages(images)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewFinder = ViewFinder.inflate(R.layout.fragment_edit_images, inflater, container)

        TextViewHelper.setText(
            viewFinder.find(R.id.text_title) as TextView?,
            arguments?.getString("header_title")
        )

        recyclerView = viewFinder.find(SkylineR.id.recycler_view) as RecyclerView?
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = adapter
        // Refreshes the newly attached list so images restored or set before the view existed are
        // drawn.
        adapter.notifyDataSetChanged()

        emptyHint = viewFinder.find(R.id.text_empty_hint) as TextView?

        (viewFinder.find(R.id.button_see_all) as Button?)?.setOnClickListener { onSeeAllClicked(it) }

        // Needed here because replaceImages from onCreate ran while emptyHint was still null.
        this.updateEmptyHint()

        return viewFinder.rootView
    }

    // endregion

    // region Actions

    private fun onSeeAllClicked(view: View) {
        listener?.onSeeAllRequested(this)
    }

    private fun updateEmptyHint() {
        // Position 0 is always the camera tile, so itemCount 1 means no real images and shows the
        // hint; 3 items means two images and hides it.
        emptyHint?.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // realImages drops the null camera-tile entry, so only real images are saved.
        BundleUtils.put(outState, IMAGES, adapter.realImages)
        imageUri?.let { outState.putString(IMAGE_URI, it.toString()) }
    }

    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        fragment.dismiss()

        if ("add_image_dialog" == fragment.tag) {
            when (which) {
                // With the camera allowed the capture starts now; otherwise a toast is shown, and
                // onRequestPermissionsResult can still start the capture later.
                0 -> if (PermissionUtils.requestCameraPermission(this)) {
                    startCameraCapture()
                } else {
                    Toast.makeText(
                        context,
                        NavigationR.string.app_no_camera_permission_description,
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Request code 2 is the gallery branch handled in onActivityResult.
                1 -> CameraHelper.openGallery(this, 2)
            }
        } else if ("update_image_dialog" == fragment.tag) {
            // The image id travels as the first choice-data entry, put there by onImageClick;
            // without it no action is reported.
            val imageId = fragment.getChoiceData()?.getOrNull(0)
            if (imageId != null) {
                when (which) {
                    0 -> listener?.onImageAction(this, imageId, ImageAction.VIEW)
                    1 -> listener?.onImageAction(this, imageId, ImageAction.SET_PRIMARY)
                    2 -> listener?.onImageAction(this, imageId, ImageAction.EDIT)
                    3 -> listener?.onImageAction(this, imageId, ImageAction.REMOVE)
                }
            }
        }
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2: images picked from the gallery, 1: photo taken with the camera
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Only multi-selections go through clipData; a single pick, even when delivered with
            // clipData, takes the data-uri branch below.
            if (data?.clipData != null && data.clipData!!.itemCount > 1) {
                // Maps each picked source uri to its copy destination; insertion order keeps the
                // pick order, and a repeated source uri collapses to one entry.
                val map = LinkedHashMap<Uri, Uri>()
                for (i in 0 until data.clipData!!.itemCount) {
                    val uri = data.clipData!!.getItemAt(i).uri
                    map[uri] = CameraHelper.createCameraImageFileUri(this, fileNameOf(uri))
                }
                showDialog(
                    CopyFileDialogFragment.newInstance(
                        map
                    ), "copy_file_dialog"
                )
            } else {
                // A result with neither clip items nor a data uri is ignored without feedback.
                val dataUri = data?.data ?: return
                val newUri = CameraHelper.createCameraImageFileUri(this, fileNameOf(dataUri))
                showDialog(
                    CopyFileDialogFragment.newInstance(
                        dataUri,
                        newUri
                    ), "copy_file_dialog"
                )
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val uri = imageUri
            if (uri != null) {
                // Camera shots report the current location, while gallery copies report null in
                // onUriSelected.
                listener?.onImageSelected(this, uri, PermissionUtils.getCurrentLocation(requireContext()))
            }
            // Adds the saved capture to the device gallery after the listener has been told.
            imageUri?.let { CameraHelper.addToGallery(context, it) }
        }
    }

    /**
     * Uses the last path segment as the copy's file name, e.g. path "/media/42" gives "42"; a null
     * uri or path gives null.
     */
    private fun fileNameOf(dataUri: Uri?) = dataUri?.run { path?.substringAfterLast("/") }

    override fun onUriSelected(fragment: CopyFileDialogFragment, targetUri: Uri?) {
        // A null target from the copy dialog is reported only as a generic error toast.
        if (targetUri == null) {
            Toast.makeText(requireContext(), NavigationR.string.error_unknown, Toast.LENGTH_LONG).show()
        } else {
            listener?.onImageSelected(this, targetUri, null)
        }
    }

    /**
     * Collects visible thumbnails that carry a transition name, for shared-element transitions;
     * the camera tile clears its name, so it never appears.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val result = ArrayList<Pair<View, String>>()

        val layoutManager =
            (recyclerView?.layoutManager as? LinearLayoutManager) ?: return emptyList()

        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // With nothing laid out both positions are RecyclerView.NO_POSITION, findViewByPosition
        // returns null, and the result stays empty.
        if (firstVisibleItemPosition <= lastVisibleItemPosition) {
            for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                val view = layoutManager.findViewByPosition(i)
                if (view != null) {
                    val sharedElement = ViewCompat.getTransitionName(view)
                    if (sharedElement != null) {
                        result.add(Pair.create(view, sharedElement))
                    }
                }
            }
        }

        return result
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Starts the capture only if the permission result is accepted and the camera permission
        // check then passes.
        if (PermissionUtils.requestPermissionHandler(
                requireContext(), requestCode, permissions, grantResults,
                NavigationR.string.app_no_camera_permission_description
            ) &&
            PermissionUtils.requestCameraPermission(this)
        ) {
            startCameraCapture()
        }
    }

    private fun startCameraCapture() {
        val uri = CameraHelper.newCameraImageUri(this)
        // Stored before launching so the result branch for code 1 can find the file.
        imageUri = uri
        CameraHelper.startCamera(this, uri, 1)
    }

    private inner class ImageAdapter : RecyclerView.Adapter<ImageViewHolder>() {
        private val glide = OAGlide.with(this@EditImagesFragment)
        /**
         * Invariant: index 0 always holds null for the camera tile, and every later entry is a
         * real image.
         */
        private val images: MutableList<Image?> = mutableListOf(null)
        /**
         * Resolved once from the theme on the first image bind and reused for later binds.
         */
        private var selectableBackground: Int? = null

        val realImages: List<Image>
            get() = images.filterNotNull()

        fun replaceImages(newImages: List<Image>) {
            // Snapshot taken before mutating, because the diff compares it with the live list.
            val oldImages = images.toList()

            images.clear()
            images.add(null)
            images.addAll(newImages)

            if (images.size == 1) {
                // The first element is always 'null'.
                // If we only have this one at the end, skip the diff and change everything.
                notifyDataSetChanged()
            } else {
                // The null tile equals the old null tile, so position 0 stays put and only image
                // rows animate.
                DiffUtil.calculateDiff(ImageDiffCallback(oldImages, this)).dispatchUpdatesTo(this)
            }

            // Before the view exists emptyHint is null and this does nothing.
            updateEmptyHint()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            // Each cell is a bare 75dp square ImageView with an 8dp start margin and no inflated
            // layout.
            val imageSize = DimensionUtils.dpToPx(parent.context, 75f)
            val margin = DimensionUtils.dpToPx(parent.context, 8f)

            val imageView = ImageView(parent.context)

            val layoutParams = RecyclerView.LayoutParams(imageSize, imageSize)
            layoutParams.marginStart = margin
            imageView.layoutParams = layoutParams

            return ImageViewHolder(imageView)
        }

        override fun getItemCount() = images.size

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val image = images[position]

            if (image == null) {
                // Recycled holders may have shown an image, so its transition name and click
                // handler are overwritten here.
                ViewCompat.setTransitionName(holder.imageView, null)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                holder.imageView.setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                holder.imageView.setImageResource(R.drawable.ic_camera)
                holder.imageView.setOnClickListener { onAddImageClick(it) }
            } else {
                if (selectableBackground == null) {
                    val outValue = TypedValue()
                    holder.imageView.context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground, outValue, true
                    )
                    selectableBackground = outValue.resourceId
                }
                // From API 23 the ripple goes in the foreground so it draws over the loaded
                // bitmap; older versions fall back to the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.imageView.foreground = ContextCompat.getDrawable(
                        holder.imageView.context, selectableBackground ?: 0
                    )
                } else {
                    holder.imageView.setBackgroundResource(selectableBackground ?: 0)
                }
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                ViewCompat.setTransitionName(
                    holder.imageView,
                    TransitionNames.transitionName(null, image.id)
                )
                ImageLoader.loadImage(context, glide, null, null, image)
                    .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                    .into(holder.imageView)
                holder.imageView.setOnClickListener { onImageClick(image, it) }
            }
        }

        private fun onAddImageClick(view: View?) {
            // Without a present user the login screen opens and nothing else happens.
            MembershipGuard.whenUserPresent(this@EditImagesFragment) { showContent ->
                if (!showContent) {
                    NavigationHelper.openLogin(
                        this@EditImagesFragment
                    )
                    return@whenUserPresent
                }

                // Devices without a camera skip the choice dialog and open the gallery with
                // request code 2.
                val canTakePhoto =
                    context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true

                if (canTakePhoto) {
                    val imageChoiceDialog =
                        AlertDialogFragment.builder().title(getString(NavigationR.string.add_photo))
                            .negativeButton(getString(NavigationR.string.cancel))
                            .items(
                                listOf(
                                    getString(NavigationR.string.take_photo),
                                    getString(NavigationR.string.choose_from_library)
                                )
                            )
                            .cancelable(true)
                            .cancelOnTouchOutside(true)
                            .build()
                    showDialog(imageChoiceDialog, "add_image_dialog")
                } else {
                    CameraHelper.openGallery(this@EditImagesFragment, 2)
                }
            }
        }

        private fun onImageClick(image: Image, view: View) {
            val imageActions = ArrayList<String>()
            imageActions.add(getString(NavigationR.string.view))
            imageActions.add(getString(NavigationR.string.titleImage))
            imageActions.add(getString(NavigationR.string.edit_license))
            imageActions.add(getString(NavigationR.string.delete))
            // The image id is passed as choice data so onDialogResult knows which image the chosen
            // action targets.
            val imageChoiceDialog = AlertDialogFragment.builder().title(getString(NavigationR.string.image_choose))
                .negativeButton(getString(NavigationR.string.cancel))
                .items(imageActions)
                .choiceData(CollectionUtils.wrap(image.id))
                .cancelable(true)
                .cancelOnTouchOutside(true)
                .build()
            showDialog(imageChoiceDialog, "update_image_dialog")
        }

        private inner class ImageDiffCallback(
            private val oldImages: List<Image?>,
            private val adapter: ImageAdapter
        ) : DiffUtil.Callback() {

            /**
             * Items match on whole-object equality, so an edited image counts as removed and
             * reinserted rather than changed.
             */
            override fun areItemsTheSame(i: Int, i2: Int): Boolean {
                return oldImages[i] == adapter.images[i2]
            }

            override fun getOldListSize(): Int {
                return oldImages.size
            }

            override fun getNewListSize(): Int {
                return adapter.images.size
            }

            override fun areContentsTheSame(i: Int, i2: Int): Boolean {
                // Contents equal whenever items are equal, so no change notifications are ever
                // produced.
                return areItemsTheSame(i, i2)
            }
        }
    }

    /**
     * The ImageView is the holder's root view, so the holder just exposes it.
     */
    private class ImageViewHolder internal constructor(val imageView: ImageView) :
        RecyclerView.ViewHolder(imageView)
}
