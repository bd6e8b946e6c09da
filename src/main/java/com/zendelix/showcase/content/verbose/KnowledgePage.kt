/*
 * Shows an explanatory page built in code rather than from a layout: a title and text chosen by
 * the config's target, an optional button that opens a content, an optional action button, and a
 * next button whose visibility the creator sets. The config and the next visibility travel in the
 * fragment arguments, so pages are made through newInstance. Clicks go to the listener field,
 * which is annotated to come from the parent fragment. Without a listener, the action button only
 * goes back through the navigator.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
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
import com.zendelix.showcase.framework.navigation.NavigationHelper.NavigationTarget

/**
 * A page that explains a part of the app: its title and text, the button of its action and, inside
 * a slider, the button to the next page. In a slider the slider acts on the buttons; a page opened
 * on its own closes on its action.
 */
class KnowledgePage : BaseFragment() {

    /**
     * The actions a page's button can start. The page itself treats only CLOSE specially and
     * passes every other action on to the listener unchanged.
     */
    enum class KnowledgePageAction {
        OPEN_LINK, OPEN_OOI, OPEN_TOUR_PLANNER, LOGIN, LOGIN_WITH_REDIRECT, OPEN_PLANS,
        OPEN_HUAWEI_SETTINGS, OPEN_FEATURE, BECOME_PRO, OPEN_LIST, CLOSE
    }

    /** What a page explains, the action its button starts (none: no button) and the action's extras ("url", "ooi_id", "ooi_type"). */
    class KnowledgePageConfig @JvmOverloads constructor(
        val target: NavigationTarget,
        val action: KnowledgePageAction? = null,
        val extras: Bundle? = null
    ) : Parcelable {

        /**
         * Writes the target and the action by enum name, with the action as null when absent.
         * createFromParcel must read the three values back in this same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(target.name)
            dest.writeString(action?.name)
            dest.writeBundle(extras)
        }

        override fun describeContents() = 0

        /**
         * The companion is named CREATOR, which gives the class the static CREATOR field that
         * Parcelable looks up.
         */
        companion object CREATOR : Parcelable.Creator<KnowledgePageConfig> {
            /**
             * A null target name throws at !!, and an unknown name throws in valueOf. A null
             * action name gives back a config without action. The bundle is read with this class's
             * loader so that Parcelable values in the extras can be restored.
             */
            override fun createFromParcel(source: Parcel) = KnowledgePageConfig(
                NavigationTarget.valueOf(source.readString()!!),
                source.readString()?.let { KnowledgePageAction.valueOf(it) },
                source.readBundle(KnowledgePageConfig::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<KnowledgePageConfig>(size)
        }
    }

    /** The slider that shows the page and acts on its buttons. */
    interface KnowledgePageListener {
        /**
         * Called when CLOSE is tapped and a listener is present.
         */
        fun onKnowledgePageFinished(fragment: KnowledgePage)
        /**
         * Called by the next button.
         */
        fun onNextPage(fragment: KnowledgePage)
        /**
         * Called for every action except CLOSE.
         */
        fun onKnowledgePageAction(fragment: KnowledgePage, action: KnowledgePageAction)
        /**
         * Called with the extras' "ooi_id" by the open button, which shows only when the action is
         * not OPEN_OOI.
         */
        fun onOoiClicked(fragment: KnowledgePage, ooiId: String)
    }

    /**
     * While this is null, the next and open buttons do nothing, and the action button goes back
     * instead.
     */
    @FragmentArgument(source = FragmentArgument.Source.PARENT_FRAGMENT)
    private var listener: KnowledgePageListener? = null

    /**
     * Read from the arguments on every access. It throws when the page was not made by
     * newInstance, because then the config is missing.
     */
    val config: KnowledgePageConfig
        get() = requireArguments().getParcelable(ARG_CONFIG)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The when in texts() has no else branch, so every NavigationTarget value needs its own
        // title and text pair there.
        val (title, text) = texts(config.target)
        // 24 dp converted to pixels, used as padding on all four sides.
        val padding = DimensionUtils.dpToPx(requireContext(), 24f)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(TextView(context).apply { setText(title); textSize = 20f })
            addView(TextView(context).apply { setText(text) })
            // The open button is left out for OPEN_OOI, which would otherwise show a second button
            // with the same label. For example, OPEN_LINK with an "ooi_id" shows both buttons.
            config.extras?.getString("ooi_id")?.takeIf { config.action != KnowledgePageAction.OPEN_OOI }?.let { ooiId ->
                addView(Button(context).apply {
                    setText(R.string.knowledge_action_open)
                    setOnClickListener { listener?.onOoiClicked(this@KnowledgePage, ooiId) }
                })
            }
            // A config without an action gets no action button.
            config.action?.let { action ->
                addView(Button(context).apply {
                    setText(actionLabel(action))
                    setOnClickListener { onAction(action) }
                })
            }
            addView(Button(context).apply {
                setText(R.string.next)
                // The next button stays hidden unless newInstance was given another visibility.
                // The default value also covers arguments that lack the key.
                visibility = requireArguments().getInt(ARG_NEXT_VISIBILITY, View.GONE)
                setOnClickListener { listener?.onNextPage(this@KnowledgePage) }
            })
        }
    }

    /**
     * Copied into a local because listener is a mutable property, so it cannot be smart-cast to
     * non-null inside the when.
     */
    private fun onAction(action: KnowledgePageAction) {
        val listener = listener
        when {
            // With no listener, every action, CLOSE included, just goes back. If navigator is null
            // as well, nothing happens.
            listener == null -> navigator?.handleBack()
            action == KnowledgePageAction.CLOSE -> listener.onKnowledgePageFinished(this)
            else -> listener.onKnowledgePageAction(this, action)
        }
    }

    /**
     * Several actions share a label: the three open actions share one, and both login actions
     * share another.
     */
    private fun actionLabel(action: KnowledgePageAction): Int = when (action) {
        KnowledgePageAction.OPEN_LINK, KnowledgePageAction.OPEN_OOI, KnowledgePageAction.OPEN_FEATURE -> R.string.knowledge_action_open
        KnowledgePageAction.OPEN_TOUR_PLANNER -> R.string.knowledge_action_planner
        KnowledgePageAction.LOGIN, KnowledgePageAction.LOGIN_WITH_REDIRECT -> R.string.knowledge_action_login
        KnowledgePageAction.OPEN_PLANS -> R.string.knowledge_action_plans
        KnowledgePageAction.OPEN_HUAWEI_SETTINGS -> R.string.knowledge_action_settings
        KnowledgePageAction.BECOME_PRO -> R.string.knowledge_action_pro
        KnowledgePageAction.OPEN_LIST -> R.string.knowledge_action_list
        KnowledgePageAction.CLOSE -> R.string.close
    }

    private fun texts(target: NavigationTarget): Pair<Int, Int> = when (target) {
        NavigationTarget.CHALLENGES_DISQUALIFIED_TRACKS -> R.string.challenges_otherRejectedTracks to R.string.challenges_disqualifiedTracks_text
        NavigationTarget.EXPLORERS_CHOICE -> R.string.group_bagde_explorersChoice to R.string.knowledge_explorersChoice_text
        NavigationTarget.CHALLENGES -> R.string.knowledge_challenges_title to R.string.knowledge_challenges_text
        NavigationTarget.CREATE_LIST -> R.string.knowledge_create_list_title to R.string.knowledge_create_list_text
        NavigationTarget.HUAWEI_SETTINGS -> R.string.knowledge_huawei_title to R.string.knowledge_huawei_text
        NavigationTarget.NAVIGATION_TUTORIAL_PAGE_3 -> R.string.knowledge_navigation_title to R.string.knowledge_navigation_text
        NavigationTarget.PLANS -> R.string.knowledge_plans_title to R.string.knowledge_plans_text
        NavigationTarget.SAVE_OFFLINE -> R.string.knowledge_save_offline_title to R.string.knowledge_save_offline_text
        NavigationTarget.WHAT3WORDS -> R.string.knowledge_what3words_title to R.string.knowledge_what3words_text
    }

    companion object {
        private const val ARG_CONFIG = "knowledge_page_config"
        private const val ARG_NEXT_VISIBILITY = "next_visibility"

        /** The page of the config; the next button shows with [nextVisibility] (a View visibility). */
        @JvmStatic
        @JvmOverloads
        fun newInstance(config: KnowledgePageConfig, nextVisibility: Int = View.GONE) = KnowledgePage().apply {
            // Both values go into the arguments, so a page recreated by the system keeps its
            // config and its next-button visibility.
            arguments = Bundle().apply {
                putParcelable(ARG_CONFIG, config)
                putInt(ARG_NEXT_VISIBILITY, nextVisibility)
            }
        }
    }
}
