/*
 * Shows the images from the arguments in a three-column grid of square cells. Tapping a cell opens
 * ImageGalleryPagerFragment through the navigator, starting at that cell's position. The pager
 * reads the same list under the shared IMAGES key.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.image.ImageLoader
import com.zendelix.showcase.framework.BaseFragment

/**
 * The images as a grid; a tap opens them one by one, from the one tapped.
 */
class ImageGalleryFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val images = BundleUtils.getImages(requireArguments(), IMAGES)
        val glide = OAGlide.with(this)
        return RecyclerView(requireContext()).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    ImageView(parent.context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // Each side is a third of the parent's width at creation; a parent 1080 px
                        // wide gives 360 px squares.
                        layoutParams = RecyclerView.LayoutParams(parent.width / 3, parent.width / 3)
                    }) {}

                override fun getItemCount() = images.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val view = holder.itemView as ImageView
                    // With a null width and height, ImageLoader requests the image without
                    // resizing or an override.
                    ImageLoader.loadImage(context, glide, null, null, images[position]).into(view)
                    // Views are recycled, so the listener is set again on each bind to open the
                    // pager at the bound position.
                    view.setOnClickListener { navigator?.open(ImageGalleryPagerFragment.newInstance(images, position), null) }
                }
            }
        }
    }

    companion object {
        /**
         * Internal so ImageGalleryPagerFragment can read the list under the same key.
         */
        internal const val IMAGES = "images"

        @JvmStatic
        fun newInstance(images: List<Image>) = ImageGalleryFragment().apply { arguments = BundleUtils.put(Bundle(), IMAGES, images) }
    }
}
