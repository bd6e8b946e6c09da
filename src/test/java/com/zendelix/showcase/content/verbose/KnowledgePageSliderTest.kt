/*
 * Checks the knowledge-page slider dialog that MyPageModule shows. On first use, the challenges
 * button and the plans action each show a slider whose page button leads on to the matching list.
 * A slider built with two pages moves to the second on "next" and is dismissed by "close". Pages
 * are found as resumed KnowledgePage children of the dialog, and buttons are matched by their
 * label string. The activity starts on the community menu item with a logged-in profile, so the
 * page shows its logged-in layout.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageAction
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageConfig
import com.zendelix.showcase.framework.navigation.NavigationHelper.NavigationTarget
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.MyChallengesFragment
import com.zendelix.showcase.modules.MyPageModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class KnowledgePageSliderTest : PlatformServerTest() {

    /**
     * singleOrNull gives null when no slider is shown, and also when more than one is.
     */
    private fun MyPageModule.slider() = childFragmentManager.fragments.filterIsInstance<KnowledgePageSliderDialog>().singleOrNull()

    /** Taps the button with the label on the page the slider shows. */
    private fun KnowledgePageSliderDialog.tap(@StringRes label: Int) {
        // The dialog's pages attach after show(), so a resumed page is awaited first.
        awaitMain { childFragmentManager.fragments.any { it is KnowledgePage && it.isResumed } }
        val page = childFragmentManager.fragments.first { it is KnowledgePage && it.isResumed }
        // single() requires exactly one enabled, visible button with this label; disabled or
        // hidden buttons with the same text do not count.
        page.requireView().touchables.filterIsInstance<Button>().single { it.text == getString(label) && it.isEnabled && it.visibility == Button.VISIBLE }.performClick()
    }

    @Test
    fun theSliderPagesThroughItsPagesAndActsOnEachPageAction() {
        logInWithProfile("lena", "lena-pw", "u3")
        // The intent opens the app on the community menu item.
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        // A lambda, because the fragment in the main container changes with each navigation and
        // has to be read again each time.
        val module = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        awaitMain { module()?.view?.findViewById<View>(R.id.layout_logged_in)?.isShown == true }
        val myPage = module() as MyPageModule

        // The first tap on the challenges button explains them; the page's button opens the list.
        activity.findViewById<View>(R.id.circular_buttons_fourth_item).performClick()
        // The slider is identified by the tag it was shown with.
        awaitMain { myPage.slider()?.tag == "challenge_knowlegde_page" }
        myPage.slider()!!.tap(R.string.knowledge_action_list)
        awaitMain { module() is MyChallengesFragment }
        activity.onBackPressed()
        awaitMain { module() === myPage && myPage.isResumed }
        // Back at the page after the list, no slider is left open.
        assertEquals(null, myPage.slider())

        // So does the first open of the plans, whose page opens them in a search list.
        myPage.onMyPageAction(MyPageAction.OPEN_PLANS)
        awaitMain { myPage.slider() != null }
        myPage.slider()!!.tap(R.string.knowledge_action_plans)
        awaitMain { module() is MapListModule && module()!!.isResumed }
        // The search list is identified by its toolbar title, the community_myPlans string.
        assertEquals(context.getString(R.string.community_myPlans), module()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        activity.onBackPressed()
        awaitMain { module() === myPage && myPage.isResumed }

        // Several pages: next goes to the following page, whose close ends the slider.
        KnowledgePageSliderDialog.newInstance(listOf(KnowledgePageConfig(NavigationTarget.CHALLENGES, KnowledgePageAction.OPEN_LIST), KnowledgePageConfig(NavigationTarget.PLANS, KnowledgePageAction.CLOSE)))
            .show(myPage.childFragmentManager, null)
        awaitMain { myPage.slider() != null }
        val slider = myPage.slider()!!
        // Next pages forward, and the wait confirms through its config that the resumed page now
        // targets PLANS.
        slider.tap(R.string.next)
        awaitMain { (slider.childFragmentManager.fragments.firstOrNull { it.isResumed } as? KnowledgePage)?.config?.target == NavigationTarget.PLANS }
        // Close on the last page dismisses the slider without navigating, so the same MyPageModule
        // stays current.
        slider.tap(R.string.close)
        awaitMain { myPage.slider() == null }
        assertTrue(module() === myPage)
    }
}
