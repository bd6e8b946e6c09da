package com.zendelix.showcase.framework.navigation

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.audioguide.AudioGuidesNearbyFragment
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.verbose.KnowledgePage
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.modules.ContributionPage
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditPoiFragment
import com.zendelix.showcase.modules.GastronomyEditFragment
import com.zendelix.showcase.modules.ListScreens
import com.zendelix.showcase.modules.QuestionsAndAnswersPage
import com.zendelix.showcase.modules.SignInModule
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.settings.privatezones.EditPrivateZoneFragment

object NavigationHelper {

    /** The knowledge pages the app explains things on. */
    enum class NavigationTarget {
        CHALLENGES_DISQUALIFIED_TRACKS, EXPLORERS_CHOICE, CHALLENGES, CREATE_LIST, HUAWEI_SETTINGS,
        NAVIGATION_TUTORIAL_PAGE_3, PLANS, SAVE_OFFLINE, WHAT3WORDS
    }

    /**
     * Shows the module where the user logs in.
     */
    @JvmStatic
    fun openLogin(fragment: Fragment) {
        (fragment.activity as? Navigator)?.open(SignInModule.createLogin(OAX(fragment.requireContext()), fragment.getString(R.string.login)), null)
    }

    private const val LOGIN_MODULE = "community"

    /** Asks the user to log in in the login dialog over the fragment, under the tag; the fragment stays as it is. */
    @JvmStatic
    fun showLoginDialog(fragment: Fragment, tag: String?) = navigateToLogin(fragment, true, tag)

    /**
     * Asks the user to log in: in the login dialog over the fragment (under the tag), or else in
     * the module where the user logs in.
     */
    @JvmStatic
    fun navigateToLogin(fragment: Fragment, asDialog: Boolean, tag: String?) {
        if (asDialog) LoginFragment.create().show(fragment.childFragmentManager, tag) else openLogin(fragment)
    }

    /** Asks the user to log in: in the login dialog, or else in the sign-in module, which goes on to My page ("community"). */
    @JvmStatic
    fun openLogin(fragment: Fragment, asDialog: Boolean, moduleKey: String, tag: String?) {
        if (asDialog) navigateToLogin(fragment, true, tag) else openLogin(fragment)
    }

    /** Opens the section that shows what Pro offers: the Pro landing sheet. */
    @JvmStatic
    fun openSection(fragment: Fragment) = openProDialog(fragment)

    /** Shows the Pro landing sheet over the fragment, with its pages of Pro and Pro+. */
    @JvmStatic
    fun openProDialog(fragment: Fragment) = showProduct(fragment)

    /** Shows the Pro landing sheet at the page of Pro, or of Pro+. */
    @JvmStatic
    @JvmOverloads
    fun showProduct(fragment: Fragment, proPlus: Boolean = false) =
        com.zendelix.showcase.community.ProLandingSliderFragment.newInstance(if (proPlus) 1 else 0).show(fragment.childFragmentManager, "pro_landing")

    /**
     * A toolbar menu item that carries an intent starts it; "add private zone" opens the zone editor, the own
     * lists' "create" items what creates their kind: the POI or gastronomy editor, the planner, the recorder.
     */
    @JvmStatic
    fun handleMenuItem(fragment: Fragment, item: MenuItem): Boolean {
        val navigator = fragment.activity as? Navigator
        when (item.itemId) {
            R.id.item_create_private_zone -> navigator?.open(EditPrivateZoneFragment.newInstance(), null)
            R.id.create_poi -> navigator?.open(EditPoiFragment.create(null), null)
            R.id.create_facility -> navigator?.open(GastronomyEditFragment.create(), null)
            R.id.create_plan, R.id.create_route -> navigator?.open(TourPlannerFragment.newInstance(), null)
            R.id.create_track -> navigator?.switchToModule("track_recorder", null)
            else -> fragment.startActivity(item.intent ?: return false)
        }
        return true
    }

    /** Opens the content's page on top; one not on the server yet under its local id. */
    @JvmStatic
    fun openSnippet(fragment: Fragment, snippet: OoiSnippet) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(snippet.id.ifEmpty { SyncUtils.getLocalId(snippet).orEmpty() }, snippet.type), null)
    }

    /** Opens the content's page on top, under the tag. */
    @JvmStatic
    fun openOoi(fragment: Fragment, ooi: OoiDetailed, tag: String?) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(ooi.id, ooi.type), tag)
    }

    /**
     * Opens the list of the other audio guides within about 5 km (0.05°) of the guide, the nearest
     * first, once the SDK has loaded them.
     */
    @JvmStatic
    fun openAudioGuidesNearby(fragment: Fragment, guide: OoiDetailed) {
        val point = guide.asSnippet().point ?: return
        val area = MapQuery(point.latitude - 0.05, point.longitude - 0.05, point.latitude + 0.05, point.longitude + 0.05)
        OAX(fragment.requireContext()).map().loadAudioGuides(area).async { guides ->
            if (!FragmentUtils.canUse(fragment)) return@async
            openAudioGuides(fragment, guides.orEmpty().filter { it.id != guide.id }.sortedBy { it.asSnippet().point?.distanceTo(point) ?: Float.MAX_VALUE }.map { it.id })
        }
    }

    /** Opens the list of the audio guides with the ids, in their order, whose play overlay plays them. */
    @JvmStatic
    fun openAudioGuides(fragment: Fragment, ids: List<String>) {
        val list = AudioGuidesNearbyFragment.Builder().setIds(ids)
            .setEmptyViewConfiguration(EmptyState.builder().setTitle(fragment.getString(R.string.audio_guides_nearby_empty)).build()).build()
        (fragment.activity as? Navigator)?.open(ListScreens.create(fragment.getString(R.string.audio_guides_nearby), list), null)
    }

    /**
     * Opens the knowledge page of the config: one that only explains (no action but closing) on
     * top; else in the slider over the fragment, under the tag, which carries out the page's action
     * and tells the fragment (a [KnowledgePageSliderDialog.Callback]) of it.
     */
    @JvmStatic
    @JvmOverloads
    fun navigate(fragment: Fragment, config: KnowledgePage.KnowledgePageConfig, tag: String? = null) {
        if (tag == null && (config.action == null || config.action == KnowledgePage.KnowledgePageAction.CLOSE)) {
            (fragment.activity as? Navigator)?.open(KnowledgePage.newInstance(config), null)
        } else {
            KnowledgePageSliderDialog.newInstance(listOf(config)).show(fragment.childFragmentManager, tag)
        }
    }

    /** Opens the page of a content, such as a question or comment, on top. */
    @JvmStatic
    fun openItem(fragment: Fragment, item: OoiDetailed) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(item.id, item.type), null)
    }

    /** Opens the page of the comment at this place of a list; the page takes its title from the comment. */
    @JvmStatic
    fun openComment(fragment: Fragment, item: OoiDetailed, index: Int, title: String?) = openItem(fragment, item)

    /** The app has no pages of users: the author's entry opens the comment of theirs it was shown with. */
    @JvmStatic
    fun openAuthor(fragment: Fragment, author: Author, id: String, title: String?) {
        (fragment.activity as? Navigator)?.open(DetailPageFragment.newInstance(id, OoiType.COMMENT), null)
    }

    /** Opens the user's own question to change it. */
    @JvmStatic
    fun editItem(fragment: Fragment, item: OoiDetailed) {
        val relatedOoi = item.relatedOoi ?: return
        (fragment.activity as? Navigator)?.open(ContributionPage.newInstance(item.id, ContributionPage.Type.QUESTION, relatedOoi), null)
    }

    /** Opens all the questions on the content the item is about, with or without asking one more. */
    @JvmStatic
    fun openItemWithOption(fragment: Fragment, item: OoiDetailed, showCreateButton: Boolean) {
        val relatedOoi = item.relatedOoi ?: return openItem(fragment, item)
        (fragment.activity as? Navigator)?.open(QuestionsAndAnswersPage.newInstance(QuestionsAndAnswersPage.PageType.QUESTIONS, relatedOoi, showCreateButton), null)
    }

    /** Opens all the items of the section's list, under the section's title. */
    @JvmStatic
    fun pushSnippetConfig(fragment: Fragment, config: com.zendelix.showcase.content.snippet.SnippetConfig) {
        val arguments = config.arguments ?: return
        openFullList(fragment, arguments.getString("header_title"), arguments.getBundle("list"))
    }

    /** Opens all the items of the section's lower list ("see all"), under the section's title. */
    @JvmStatic
    fun pushSnippetHeader(fragment: Fragment, header: com.zendelix.showcase.content.snippet.SnippetHeaderFragment) {
        val arguments = header.arguments ?: return
        openFullList(fragment, arguments.getString("header_title"), arguments.getBundle("ARG_SECOND_SNIPPET_BUILDER"))
    }

    private fun openFullList(fragment: Fragment, title: String?, list: android.os.Bundle?) {
        val arguments = android.os.Bundle(list ?: return).apply { putInt("snippet_list_max_items", -1) }
        val listFragment = com.zendelix.showcase.content.snippet.SnippetListFragment().apply { this.arguments = arguments }
        (fragment.activity as? Navigator)?.open(ListScreens.create(title.orEmpty(), listFragment), null)
    }

    /** Offers the content's title and web page to the apps that share texts. */
    @JvmStatic
    fun share(fragment: Fragment, ooi: OoiDetailed) {
        val url = OAX(fragment.requireContext()).projectX().portalPageUrl(com.zendelix.sdk.ProjectModuleX.PortalPage.CONTENT) + "/" + ooi.id
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_SUBJECT, ooi.title)
            .putExtra(android.content.Intent.EXTRA_TEXT, listOfNotNull(ooi.title, url).joinToString("\n"))
        fragment.startActivity(android.content.Intent.createChooser(intent, null))
        if (ooi is com.zendelix.sdk.objects.ooi.verbose.Challenge) com.zendelix.showcase.AnalyticsTracker.trackChallengeShared(ooi.id, ooi.title.orEmpty())
    }

    /** Closes the screen on top, as back does. */
    @JvmStatic
    fun navigateBack(fragment: Fragment) {
        (fragment.activity as? Navigator)?.handleBack()
    }
}
