/*
 * Shows nearby audio guides in a list that loads its data from AudioGuidesNearbyViewModel, with
 * rows built by AudioGuideListAdapter. A tap on a row's play overlay goes from the row to the
 * adapter and then to the fragment's FragmentItemClickListener. getSharedElements finds the row on
 * screen for a selected item so it can be used in a transition. The nested Builder puts the data
 * source and the empty-state settings into the fragment's arguments Bundle.
 */
package com.zendelix.showcase.content.audioguide

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.AudioGuidesNearbyViewModel
import com.zendelix.showcase.viewmodel.DetailedOoiList
import com.zendelix.showcase.content.BaseItemAdapter
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.OoiListFragment
import com.zendelix.showcase.content.list.items.SharedElementsProvider
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.animation.TransitionNames

class AudioGuidesNearbyFragment : OoiListFragment(), TransitionNames.SharedElementsHost {

    interface FragmentItemClickListener {
        fun onItemClick(fragment: AudioGuidesNearbyFragment, item: OoiDetailed)
    }

    /**
     * Marked as a fragment argument. While it is null, taps on play overlays are ignored.
     */
    @BaseFragment.FragmentArgument
    private var clickListener: FragmentItemClickListener? = null

    override fun onCreateAdapter(): BaseItemAdapter<OoiDetailed> {
        return createAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val context = requireContext()

        val insets = DimensionUtils.dpToPx(context, 16.0f)
        // Applied after super has created the list view, and adds 16 dp of padding on all four
        // sides.
        ooiListView.setPadding(insets, insets, insets, insets)

        return view
    }

    override fun getViewModel(): DetailedOoiList<OoiDetailed> {
        // Uses a provider scoped to this fragment, so repeated calls return the same view model
        // instance for as long as the fragment's store exists.
        return ViewModelProvider(this).get(AudioGuidesNearbyViewModel::class.java)
    }

    protected fun createAdapter() =
        AudioGuideListAdapter(this).apply {
            setItemClickListener(object : AudioGuideListAdapter.AdapterItemClickListener {
                override fun onItemClick(item: OoiDetailed) {
                    // clickListener is read when the tap happens, so a listener set later with
                    // setClickListener still receives taps from an adapter that already exists.
                    clickListener?.onItemClick(this@AudioGuidesNearbyFragment, item)
                }
            })
        }

    /**
     * Returns an empty list unless all of these hold: the list view exists, there is exactly one
     * extra, that extra is an OoiDetailed, its id maps to a position, and the view at that
     * position implements SharedElementsProvider.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        val mappings: MutableList<Pair<View, String>> = ArrayList()
        if (ooiListView != null && extras.size == 1 && extras[0] is OoiDetailed) {
            val selectedOoi = extras[0] as OoiDetailed
            val selectedOoiId = selectedOoi.id

            // The cast relies on onCreateAdapter returning an AudioGuideListAdapter.
            val position = (adapter as AudioGuideListAdapter).getPositionById(selectedOoiId)
            if (position != RecyclerView.NO_POSITION) {
                // findViewByPosition returns null for a position that has no laid-out view, and in
                // that case no shared elements are added.
                val viewHolder = ooiListView.layoutManager?.findViewByPosition(position)
                if (viewHolder is SharedElementsProvider) {
                    mappings.addAll(viewHolder.getSharedElements(selectedOoi))
                }
            }
        }

        return mappings
    }

    fun setClickListener(listener: FragmentItemClickListener) {
        clickListener = listener
    }

    override fun isPagingEnabled(): Boolean {
        return false
    }

    class Builder {

        private var dataSource: DataSource? = null
        private var emptyViewConfiguration: EmptyState? = null

        /**
         * Wraps the ids in an IdListDataSource. A second call replaces the earlier data source.
         */
        fun setIds(ids: List<String>): Builder {
            this.dataSource = IdListDataSource(ids)
            return this
        }

        fun setEmptyViewConfiguration(emptyViewConfiguration: EmptyState): Builder {
            this.emptyViewConfiguration = emptyViewConfiguration
            return this
        }

        fun toBundle(): Bundle {
            val args = Bundle()
            // Both values are Serializable. A builder whose setters were never called stores null
            // under both keys.
            args.putSerializable("ooi_data_source", dataSource)
            args.putSerializable("empty_view_configuration", emptyViewConfiguration)
            return args
        }

        /**
         * Builder values reach the fragment only through its arguments Bundle, which is created by
         * toBundle.
         */
        fun build(): AudioGuidesNearbyFragment {
            val fragment = AudioGuidesNearbyFragment()
            fragment.arguments = toBundle()
            return fragment
        }
    }

    companion object

}
