package com.zendelix.showcase.content.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.ooieditor.CategoryTreeLiveData

/**
 * Lists the categories of a tree (sub-categories indented under theirs) to pick one, or several
 * and confirm; the pick goes to the [CategoryPickerListener] of the parent, then the picker closes.
 */
class CategoryPickerFragment : BaseFragment() {

    interface CategoryPickerListener {
        fun onCategoriesSelected(selectedCategories: List<CategoryTree>)
    }

    @FragmentArgument
    private var listener: CategoryPickerListener? = null

    private lateinit var tree: CategoryTreeLiveData
    private var rows: List<Pair<Int, CategoryTree>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = requireArguments().getString(TREE_TYPE)?.let { CategoryTreeLiveData.TreeType.valueOf(it) }
        tree = CategoryTreeLiveData(requireActivity().application, type)
        tree.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        val multiSelect = arguments.getBoolean(MULTI_SELECT)
        val context = requireContext()
        val list = ListView(context).apply {
            choiceMode = if (multiSelect) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.WHITE)
            isClickable = true
            addView(TextView(context).apply { text = arguments.getString(TITLE); setPadding(32, 32, 32, 16); textSize = 20f })
            addView(list)
        }
        if (multiSelect) {
            layout.addView(Button(context).apply {
                setText(R.string.done)
                setOnClickListener { select(rows.filterIndexed { index, _ -> list.isItemChecked(index) }.map { it.second }) }
            })
        } else {
            list.setOnItemClickListener { _, _, position, _ -> select(listOf(rows[position].second)) }
        }

        tree.observe(viewLifecycleOwner) { root ->
            rows = root?.let { flatten(it.categories, 0, arguments.getBoolean(SUB_CATEGORIES)) }.orEmpty()
            val selectable = arguments.getBoolean(SELECT_PARENTS)
            list.adapter = object : ArrayAdapter<String>(
                context,
                if (multiSelect) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice,
                rows.map { (depth, category) -> "    ".repeat(depth) + category.title.orEmpty() }
            ) {
                override fun isEnabled(position: Int) = selectable || rows[position].second.categories.isEmpty()
            }
            val selected = arguments.getStringArrayList(SELECTED_IDS).orEmpty()
            rows.forEachIndexed { index, (_, category) -> list.setItemChecked(index, category.id in selected) }
        }
        return layout
    }

    private fun flatten(categories: List<CategoryTree>, depth: Int, withSubCategories: Boolean): List<Pair<Int, CategoryTree>> =
        categories.flatMap { category ->
            listOf(depth to category) + if (withSubCategories) flatten(category.categories, depth + 1, true) else emptyList()
        }

    private fun select(categories: List<CategoryTree>) {
        listener?.onCategoriesSelected(categories)
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    override fun onDestroy() {
        tree.release()
        super.onDestroy()
    }

    class Builder {
        private val arguments = Bundle()

        fun treeType(treeType: CategoryTreeLiveData.TreeType?) = apply { arguments.putString(TREE_TYPE, treeType?.name) }
        fun title(title: String?) = apply { arguments.putString(TITLE, title) }
        fun multiSelect(multiSelect: Boolean) = apply { arguments.putBoolean(MULTI_SELECT, multiSelect) }

        /** Whether sub-categories are listed, and whether categories that have some can be picked. */
        fun options(subCategories: Boolean, selectParents: Boolean) = apply {
            arguments.putBoolean(SUB_CATEGORIES, subCategories)
            arguments.putBoolean(SELECT_PARENTS, selectParents)
        }

        fun selectedIds(ids: Set<String>?) = apply { arguments.putStringArrayList(SELECTED_IDS, ArrayList(ids.orEmpty())) }

        fun build() = CategoryPickerFragment().also { it.arguments = Bundle(arguments) }
    }

    companion object {
        private const val TREE_TYPE = "tree_type"
        private const val TITLE = "title"
        private const val MULTI_SELECT = "multi_select"
        private const val SUB_CATEGORIES = "sub_categories"
        private const val SELECT_PARENTS = "select_parents"
        private const val SELECTED_IDS = "selected_ids"

        @JvmStatic
        fun builder() = Builder()
    }
}
