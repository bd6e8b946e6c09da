package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import java.io.Serializable

/**
 * A page that explains a part of the app: its title and text, and the button of its action.
 */
class KnowledgePage : BaseFragment() {

    enum class KnowledgePageAction { CLOSE }

    class KnowledgePageConfig(val target: NavigationHelper.NavigationTarget, val action: KnowledgePageAction) : Serializable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val config = requireArguments().getSerializable(ARG_CONFIG) as KnowledgePageConfig
        val (title, text) = when (config.target) {
            NavigationHelper.NavigationTarget.CHALLENGES_DISQUALIFIED_TRACKS -> R.string.challenges_otherRejectedTracks to R.string.challenges_disqualifiedTracks_text
            NavigationHelper.NavigationTarget.EXPLORERS_CHOICE -> R.string.group_bagde_explorersChoice to R.string.knowledge_explorersChoice_text
        }
        val padding = DimensionUtils.dpToPx(requireContext(), 24f)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(TextView(context).apply { setText(title); textSize = 20f })
            addView(TextView(context).apply { setText(text) })
            when (config.action) {
                KnowledgePageAction.CLOSE -> addView(Button(context).apply {
                    setText(R.string.close)
                    setOnClickListener { navigator?.handleBack() }
                })
            }
        }
    }

    companion object {
        private const val ARG_CONFIG = "knowledge_page_config"

        @JvmStatic
        fun newInstance(config: KnowledgePageConfig) = KnowledgePage().apply {
            arguments = Bundle().apply { putSerializable(ARG_CONFIG, config) }
        }
    }
}
