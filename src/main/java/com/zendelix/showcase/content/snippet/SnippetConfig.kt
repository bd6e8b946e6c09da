package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.overlays.ListResult

/**
 * A section of a page: a header with its title and help button over a snippet list. A section
 * whose list has no items shows nothing. Taps on rows go to the parent's click listener, the help
 * and "see all" buttons to its config listener, the list's pages to its snippet listener.
 */
class SnippetConfig : BaseFragment(), SnippetListFragment.SnippetClickListener, SnippetListFragment.PagerListener,
    SnippetListFragment.SnippetListener {

    interface SnippetConfigListener {
        fun onShowDisqualifiedTracks(config: SnippetConfig?) {}
        fun onSnippetConfigClicked(config: SnippetConfig) {}
    }

    @FragmentArgument(source = FragmentArgument.Source.PARENT_FRAGMENT)
    private var clickListener: SnippetListFragment.SnippetClickListener? = null

    @FragmentArgument(source = FragmentArgument.Source.PARENT_FRAGMENT)
    private var configListener: SnippetConfigListener? = null

    /**
     * The arguments of a section: its header and its list (kept under "list" and merged in). A
     * section fragment's own builder names itself [B] and builds [F].
     */
    abstract class Builder<B : Builder<B, F>, F> {
        private val arguments = Bundle()
        private var list = SnippetListFragment.builder()

        private fun put(block: Bundle.() -> Unit): B = self().also { arguments.block() }

        fun title(title: String?) = put { putString("header_title", title) }
        fun helpTitle(@StringRes helpTitle: Int) = put { putInt("help_title", helpTitle) }
        fun showHelp(show: Boolean) = put { putBoolean("show_help", show) }
        fun showHeader(show: Boolean) = put { putBoolean("show_header", show) }
        /** A space below the list, parting it from what follows. */
        fun showFooter(show: Boolean) = put { putBoolean("show_footer", show) }
        fun setList(list: SnippetListFragment.SnippetListBuilder) = self().also { this.list = list }
        fun description(description: String?) = put { putString("header_subtitle", description) }
        /** A button in the header that asks the config listener to show all. */
        fun moreButtonVisible(visible: Boolean) = put { putBoolean("header_show_button", visible) }
        /** The section hides itself while its lists have no items. */
        fun autoHideIfEmpty(hide: Boolean) = put { putBoolean("auto_hide_if_empty", hide) }

        private var maxItems = -1

        /** The list shows at most this many items. */
        fun maxItems(maxItems: Int) = self().also { this.maxItems = maxItems }

        abstract fun self(): B

        open fun createArguments(): Bundle = Bundle(arguments).apply { list.also { if (maxItems >= 0) it.maxItems(maxItems) }.toBundle().let { putAll(it); putBundle("list", it) } }

        abstract fun build(): F
    }

    class ConfigBuilder : Builder<ConfigBuilder, SnippetConfig>() {
        override fun self() = this

        override fun build() = SnippetConfig().apply { arguments = createArguments() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_snippet_config, container, false)
        val arguments = requireArguments()
        val title = arguments.getString("header_title")
        view.findViewById<View>(R.id.snippet_config_header).isVisible = arguments.getBoolean("show_header") && (title != null || arguments.getBoolean("show_help") || arguments.getBoolean("header_show_button"))
        view.findViewById<TextView>(R.id.snippet_config_title).text = title
        view.findViewById<Button>(R.id.snippet_config_help).apply {
            isVisible = arguments.getBoolean("show_help")
            if (arguments.getInt("help_title") != 0) setText(arguments.getInt("help_title"))
            setOnClickListener { configListener?.onShowDisqualifiedTracks(this@SnippetConfig) }
        }
        view.findViewById<Button>(R.id.snippet_config_more).apply {
            isVisible = arguments.getBoolean("header_show_button")
            setOnClickListener { configListener?.onSnippetConfigClicked(this@SnippetConfig) }
        }
        view.findViewById<TextView>(R.id.snippet_config_description).apply {
            text = arguments.getString("header_subtitle")
            isVisible = text.isNotEmpty()
        }
        view.findViewById<View>(R.id.snippet_config_footer).isVisible = arguments.getBoolean("show_footer")
        if (childFragmentManager.findFragmentById(R.id.snippet_config_list) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.snippet_config_list, SnippetListFragment().apply { this.arguments = arguments.getBundle("list") })
                .commit()
        }
        return view
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        clickListener?.onSnippetClicked(fragment, snippet)
    }

    override fun onPagerDataLoaded(fragment: SnippetListFragment, data: ListResult<OoiSnippet>) {
        view?.isVisible = data.items.isNotEmpty() || !requireArguments().getBoolean("auto_hide_if_empty", true)
    }

    /** The list's pages go on to the parent, with the list as sender. */
    override fun onSnippetsLoaded(fragment: SnippetListFragment?, ooiListResult: ListResult<OoiSnippet?>?) {
        (parentFragment as? SnippetListFragment.SnippetListener)?.onSnippetsLoaded(fragment, ooiListResult)
    }

    companion object {
        @JvmStatic
        fun builder() = ConfigBuilder()
    }
}
