/*
 * Builds a details module with two child-fragment containers: one shows a single condition for the
 * item, the other a SnippetConfig listing the protected areas the item lies in. The container ids
 * are generated once, saved in the instance state and restored in onCreate, so that child
 * fragments restored by the system are found again by id and are not added twice. onCreateView
 * stacks the conditions container, a hidden "see all" button, a hidden divider and the protected
 * areas container. onOoiLoaded then fills these and shows the button and divider when the data
 * calls for them. When the protected areas list reports its loaded snippets, their rule titles are
 * merged into one text section.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import com.zendelix.alpenverein.R as AlpenvereinR
import com.zendelix.navigation.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.snippet.SnippetConfig
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.OoiScoreCalculator
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.overlays.ListResult

/**
 * Shows the conditions of an [OoiDetailed] and a snippet list of the protected areas it lies in,
 * including the rules of those protected areas.
 */
class ConditionsFragment : BaseDetailsFragment(),
        SnippetListFragment.SnippetListener,
        SnippetListFragment.SnippetClickListener,
        SnippetConfig.SnippetConfigListener {

    /**
     * Set in onCreate rather than here, so a restored instance keeps the id under which its
     * existing child fragment was registered.
     */
    private var conditionsContainerId = View.NO_ID
    private var protectedAreasContainerId = View.NO_ID

    private var conditionsView: View? = null
    private var seeAllButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh id on first creation; after recreation, the id saved in onSaveInstanceState.
        conditionsContainerId = if (savedInstanceState == null) View.generateViewId()
        else savedInstanceState.getInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID)
        protectedAreasContainerId = if (savedInstanceState == null) View.generateViewId()
        else savedInstanceState.getInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // container for the conditions snippet list
        val conditionsLayout = FrameLayout(requireContext())
        conditionsLayout.id = conditionsContainerId
        // The order of the addView and addContentView calls sets the vertical order: conditions,
        // button, divider, protected areas.
        contentLayout()?.addView(conditionsLayout, LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        seeAllButton = StandardButton(requireContext()).apply {
            text = getString(R.string.seeAll)
        }
        seeAllButton?.setOnClickListener {
            performAction(VerboseAction.OPEN_CONDITIONS)
        }
        // Stays hidden until onOoiLoaded counts more than one condition.
        addContentView(seeAllButton!!, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        seeAllButton?.visibility = View.GONE

        // The divider is kept so that it can be shown only when both sections have content.
        conditionsView = addDivider()
        conditionsView?.visibility = View.GONE

        // container for the protected areas list
        val protectedAreasLayout = FrameLayout(requireContext())
        protectedAreasLayout.id = protectedAreasContainerId
        contentLayout()?.addView(protectedAreasLayout, LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        return view
    }

    override fun onOoiLoaded(ooi: OoiDetailed) {
        // first check if data is available
        val conditionCount = ooi.communityInfo?.conditionCount ?: 0
        val hasConditions = conditionCount > 0
        // findFragmentById returning non-null means a child list already exists, for example after
        // a restore or a repeated onOoiLoaded, and it is left untouched.
        if (hasConditions && FragmentUtils.canUse(this) && (childFragmentManager.findFragmentById(conditionsContainerId) == null)) {
            val relatedQuery = RelatedQuery.builder()
                    .id(ooi.id)
                    .types(RelatedQuery.Type.CONDITIONS)
                    .build()
            val emptyState = EmptyState.builder()
                    .setImage(AlpenvereinR.drawable.comments_empty)
                    .setMessage(getString(R.string.notice_no_comments))
                    .build()
            // maxItems(1) shows only the first condition inline; the others are reached through
            // the "see all" button and VerboseAction.OPEN_CONDITIONS.
            val snippetFragment = SnippetListFragment.builder().query(relatedQuery).emptyState(emptyState).pullToRefreshEnabled(false).scrollingEnabled(false).maxItems(1).build()
            childFragmentManager.beginTransaction().replace(conditionsContainerId, snippetFragment).commit()
        }
        // check conditions count
        if (conditionCount > 1) {
            // more than one condition: offer a button to see all of them
            seeAllButton?.visibility = View.VISIBLE
        }

        // receive protected areas
        val protectedAreas = OoiScoreCalculator.collectProtectedAreaIds(ooi)
        // The divider is shown only when both sections appear; with 0 conditions and 2 protected
        // areas it stays gone.
        if (hasConditions && protectedAreas.isNotEmpty()) {
            // separate conditions and protected areas
            conditionsView?.visibility = View.VISIBLE
        }

        // show protected areas if have any
        if (protectedAreas.isNotEmpty() && FragmentUtils.canUse(this) && childFragmentManager.findFragmentById(protectedAreasContainerId) == null) {
            // The header and more button let the user open the full list, which is handled in
            // onSnippetConfigClicked.
            val snippetConfig = SnippetConfig.builder().title(getString(R.string.protectedAreas)).description(getString(R.string.tour_inProtectedAreas)).showHeader(true).moreButtonVisible(true)
                    .setList(SnippetListFragment.builder().ids(protectedAreas, protectedAreas.size).pullToRefreshEnabled(false).scrollingEnabled(false).displayStyle(1))
                    .build()
            // The container id as a string becomes the fragment tag, and onSnippetsLoaded compares
            // against it to recognize this list.
            childFragmentManager.beginTransaction().replace(protectedAreasContainerId, snippetConfig, protectedAreasContainerId.toString()).commit()
        }
    }

    /**
     * The conditions list is committed without a tag and its parent is this fragment, so its
     * callback gets a null tag and no branch of the when matches.
     */
    override fun onSnippetsLoaded(fragment: SnippetListFragment?, ooiListResult: ListResult<OoiSnippet?>?) {
        // a snippet list without a tag of its own is identified by its SnippetConfig parent
        var info = fragment?.tag
        // get the tag/view id back from config fragment 'parent'
        if (info == null && fragment?.parentFragment is SnippetConfig) {
            // The list nested in the SnippetConfig reports the config's tag, which is
            // protectedAreasContainerId.toString().
            info = (fragment.parentFragment as SnippetConfig).tag
        }
        when (info) {
            protectedAreasContainerId.toString() -> {
                // show the rules of the loaded protected areas
                ooiListResult?.items?.let {
                    // Keeps only RegionSnippet items; filterNotNull drops null entries, which
                    // filterIsInstance with a nullable type lets through.
                    val protectedAreasResult = it.filterIsInstance<RegionSnippet?>().filterNotNull()
                    // Collects the rule titles of every area into one list; areas without
                    // protectedAreaInfo or rules add nothing, and mapNotNull drops rules without a
                    // title.
                    val rules = protectedAreasResult.fold(ArrayList<String>(), { acc, result ->
                        acc.also {
                            result.protectedAreaInfo?.rules?.mapNotNull { protectedAreaRule ->
                                protectedAreaRule.title
                            }?.let { ruleTitles ->
                                acc.addAll(ruleTitles)
                            }
                        }
                    })
                    // Duplicates are removed before joining: areas with rules [X, Y] and [Y, Z]
                    // give "X<br>Y<br>Z".
                    addTextSection(R.string.protectedArea_rules, rules.distinct().joinToString(separator = "<br>"), true)
                }
            }
        }
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        // open the detail page of the clicked snippet
        ooiSnippet?.let {
            // If navigator is null, nothing is opened.
            navigator?.open(DetailPageFragment.newInstance(it.id, it.type), null)
        }
    }

    /** The protected areas' "see all" lists all of them. */
    override fun onSnippetConfigClicked(config: SnippetConfig) {
        // The config that was clicked is handed to NavigationHelper, which shows all of its areas.
        NavigationHelper.pushSnippetConfig(this, config)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate so that the containers get the same ids after recreation.
        outState.putInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID, conditionsContainerId)
        outState.putInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID, protectedAreasContainerId)
        super.onSaveInstanceState(outState)
    }

    companion object {

        private const val STATE_CONDITIONS_FRAGMENT_CONTAINER_ID = "conditions_fragment_container_id"
        private const val STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID = "protected_areas_fragment_container_id"

        @JvmStatic
        fun create(): ConditionsFragment {
            val args = Bundle().apply {
                // The title string resource is passed under the key "module_title_id".
                putInt("module_title_id", R.string.currentInfos)
            }
            return ConditionsFragment().apply { arguments = args }
        }

        @JvmStatic
        fun hasContent(ooi: OoiDetailed): Boolean {
            val protectedAreas = OoiScoreCalculator.collectProtectedAreaIds(ooi)
            return (protectedAreas.isNotEmpty() || (ooi.communityInfo?.conditionCount ?: 0) > 0)
        }
    }
}
