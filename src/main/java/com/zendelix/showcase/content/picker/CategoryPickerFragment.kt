/*
 * Lists categories in a ListView from one of two sources: a CategoryTreeLiveData that is started
 * in onCreate and released in onDestroy, or a tree handed in through setCategoryTree. The presence
 * of the TREE_TYPE argument decides which source is observed. Each tree is flattened into
 * (category, depth) entries that back both the adapter rows and the checked positions, so list
 * position i is always entry i. In single-select a tap reports the choice at once; in multi-select
 * the done button does. report closes the picker.
 */
package com.zendelix.showcase.content.picker

import androidx.lifecycle.MutableLiveData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData

/**
 * Lists a category tree, sub-categories indented below theirs, to choose one or (multiSelect)
 * several categories from; the choice goes to the [CategoryPickerListener] and the picker closes.
 */
class CategoryPickerFragment : ModuleFragment() {

    interface CategoryPickerListener {
        fun onCategoriesSelected(selectedCategories: List<CategoryTree>)
    }

    @BaseFragment.FragmentArgument
    private var listener: CategoryPickerListener? = null

    private lateinit var tree: CategoryTreeLiveData

    /** A tree handed in by the opener, listed where no tree type is asked for. */
    private val givenTree = MutableLiveData<CategoryTree>()
    /**
     * Replaced as a whole on every tree emitted, together with the adapter, so the indexes stay
     * aligned with the rows.
     */
    private var entries: List<Pair<CategoryTree, Int>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a TREE_TYPE argument the type is null; the loaded tree is still created and
        // started, although the view observes givenTree instead.
        val type = arguments?.getString(TREE_TYPE)?.let { CategoryTreeLiveData.TreeType.valueOf(it) }
        tree = CategoryTreeLiveData(requireActivity().application, type)
        tree.start()
    }

    override fun onDestroy() {
        // Paired with start() in onCreate.
        tree.release()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_category_picker, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        val multiSelect = requireArguments().getBoolean(MULTI_SELECT)
        val parentsSelectable = requireArguments().getBoolean(PARENTS_SELECTABLE)
        val list = view.findViewById<ListView>(R.id.list_categories)
        val loading = view.findViewById<LoadingStateView>(R.id.loading_state)
        val done = view.findViewById<Button>(R.id.button_done)
        list.choiceMode = if (multiSelect) AbsListView.CHOICE_MODE_MULTIPLE else AbsListView.CHOICE_MODE_SINGLE
        done.visibility = if (multiSelect) View.VISIBLE else View.GONE
        done.setOnClickListener { report(list) }
        list.setOnItemClickListener { _, _, position, _ ->
            val (category, _) = entries[position]
            // A parent that may not be chosen has the check the ListView just made undone; in
            // single-select nothing is reported for it.
            if (!parentsSelectable && category.categories.isNotEmpty()) {
                list.setItemChecked(position, false)
            } else if (!multiSelect) {
                report(list)
            }
        }
        loading.setState(LoadingStateView.State.BUSY)
        (if (requireArguments().containsKey(TREE_TYPE)) tree else givenTree).observe(viewLifecycleOwner) { root ->
            loading.setState(if (root == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
            // With SHOW_ALL_LEVELS false, only the top-level categories are listed, all at depth
            // 0.
            entries = root?.let { flatten(it.categories, 0, requireArguments().getBoolean(SHOW_ALL_LEVELS)) }.orEmpty()
            list.adapter = ArrayAdapter(
                requireContext(),
                if (multiSelect) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice,
                entries.map { (category, depth) -> "    ".repeat(depth) + category.title.orEmpty() }
            )
            val selected = requireArguments().getStringArrayList(SELECTED_IDS).orEmpty()
            // The preselection is reapplied on every tree, replacing any checks the user made
            // before a new tree arrived.
            entries.forEachIndexed { index, (category, _) -> list.setItemChecked(index, category.id in selected) }
        }
        return view
    }

    /** Lists the tree given instead of one loaded by type. */
    fun setCategoryTree(categoryTree: CategoryTree) {
        // LiveData keeps this value, so a tree set before the view exists is delivered once the
        // view observes. It is shown only when no TREE_TYPE is given.
        givenTree.value = categoryTree
    }

    private fun flatten(categories: List<CategoryTree>, depth: Int, allLevels: Boolean): List<Pair<CategoryTree, Int>> =
        categories.flatMap { listOf(it to depth) + if (allLevels) flatten(it.categories, depth + 1, true) else emptyList() }

    private fun report(list: ListView) {
        // In single-select mode the only checked position is the tapped one; positions never
        // checked read as false.
        val checked = list.checkedItemPositions
        listener?.onCategoriesSelected(entries.filterIndexed { index, _ -> checked[index] }.map { it.first })
        closeFragment()
    }

    class Builder {
        /**
         * SHOW_ALL_LEVELS defaults to true, while MULTI_SELECT and PARENTS_SELECTABLE read as
         * false unless they are set.
         */
        private val arguments = Bundle().apply { putBoolean(SHOW_ALL_LEVELS, true) }

        fun treeType(type: CategoryTreeLiveData.TreeType) = apply { arguments.putString(TREE_TYPE, type.name) }
        fun title(title: String?) = apply { arguments.putString("module_title", title) }
        fun multiSelect(multiSelect: Boolean) = apply { arguments.putBoolean(MULTI_SELECT, multiSelect) }

        /** Whether categories with sub-categories may be chosen, and whether the sub-categories are listed. */
        fun options(parentsSelectable: Boolean, showAllLevels: Boolean) = apply {
            arguments.putBoolean(PARENTS_SELECTABLE, parentsSelectable)
            arguments.putBoolean(SHOW_ALL_LEVELS, showAllLevels)
        }

        /**
         * Null ids are dropped, since the list can only be matched against category ids.
         */
        fun selectedIds(ids: Set<String?>) = apply { arguments.putStringArrayList(SELECTED_IDS, ArrayList(ids.filterNotNull())) }
        /**
         * The copy keeps later Builder calls from changing a fragment that was already built.
         */
        fun build() = CategoryPickerFragment().also { it.arguments = Bundle(arguments) }
    }

    companion object {
        private const val TREE_TYPE = "tree_type"
        private const val MULTI_SELECT = "multi_select"
        private const val PARENTS_SELECTABLE = "parents_selectable"
        private const val SHOW_ALL_LEVELS = "show_all_levels"
        private const val SELECTED_IDS = "selected_ids"

        @JvmStatic
        fun builder() = Builder()
    }
}
