/*
 * Shows the images from the arguments one per page in a ViewPager, starting at the START index.
 * Each page's ImageView is created in instantiateItem and is itself the key object.
 * isViewFromObject therefore compares by identity, and destroyItem removes that same view.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.image.ImageLoader
import com.zendelix.showcase.framework.BaseFragment

/**
 * The images one at a time, swiped through.
 */
class ImageGalleryPagerFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val images = BundleUtils.getImages(requireArguments(), ImageGalleryFragment.IMAGES)
        val glide = OAGlide.with(this)
        return ViewPager(requireContext()).apply {
            adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                override fun isViewFromObject(view: View, item: Any) = view === item

                override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(container.context).also {
                    // Null sizes load each image without resizing, the same way the grid does.
                    ImageLoader.loadImage(context, glide, null, null, images[position]).into(it)
                    container.addView(it)
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            }
            // This is set after the adapter so the page exists; a missing START reads as 0, the
            // first image.
            currentItem = requireArguments().getInt(START)
        }
    }

    companion object {
        private const val START = "start"

        @JvmStatic
        @JvmOverloads
        fun newInstance(images: List<Image>, start: Int = 0) = ImageGalleryPagerFragment().apply {
            arguments = BundleUtils.put(Bundle(), ImageGalleryFragment.IMAGES, images).apply { putInt(START, start) }
        }
    }
}
