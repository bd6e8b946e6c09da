/*
 * Shows a bottom sheet whose pager holds two landing pages and opens on the page that was given
 * when the sheet was created.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.alpenverein.R

/** The Pro landing sheet: a page of Pro and one of Pro+ (ProLandingFragment's), side by side. */
class ProLandingSliderFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pro_landing_slider, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ViewPager2>(R.id.pro_landing_pager).apply {
            // Each page is a ProLandingFragment given its own position under the same argument
            // key: 0 for the first page and 1 for the second.
            adapter = object : FragmentStateAdapter(this@ProLandingSliderFragment) {
                override fun getItemCount() = 2
                override fun createFragment(position: Int): Fragment =
                    ProLandingFragment.newInstance(Bundle().apply { putInt("pro_landing_page", position) })
            }
            // Jumps there without animation; requireArguments needs the arguments that newInstance
            // sets, so the sheet has to be made through newInstance.
            setCurrentItem(requireArguments().getInt("pro_landing_page"), false)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(page: Int) = ProLandingSliderFragment().apply { arguments = Bundle().apply { putInt("pro_landing_page", page) } }
    }
}
