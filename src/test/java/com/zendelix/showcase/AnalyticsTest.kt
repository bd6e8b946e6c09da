/*
 * Drives MainActivity under Robolectric against the test server and checks what reaches
 * FirebaseAnalytics. It covers screen names, the sign-up event and user property, and the
 * challenge sign-up and share events with the challenge's id and name. Each test clears the
 * recorded events first, so earlier activity such as the application start or the login does not
 * count. It then waits with awaitMain for the expected view or event. The last test checks the
 * opposite: taking part while logged out opens the login and records nothing.
 */
package com.zendelix.showcase

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.details.OoiDetailsFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.ListScreens
import com.zendelix.showcase.modules.MyChallengesFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.SignInModule
import com.zendelix.showcase.settings.ChallengeKnowledgeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AnalyticsTest : PlatformServerTest() {

    @Test
    fun theScreensOpenedAndTheTrackedActionsReachFirebaseWithTheirNamesAndParameters() {
        // The application started the trackers: collection on, the font scale as a user property.
        val analytics = FirebaseAnalytics.getInstance(context)
        assertTrue(analytics.isCollectionEnabled)
        assertEquals("100", analytics.userProperties[UserProperty.FontScaleFactor.getUserProperty()])
        // After this, only events from the screens opened below remain.
        analytics.events.clear()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // The first screen after launch is reported as "List"; selecting the fourth bar item
        // (index 3) reports "My Page".
        awaitMain { analytics.currentScreen?.second == "List" }
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        bar.selectedItemId = bar.menu.getItem(3).itemId
        awaitMain { analytics.currentScreen?.second == "My Page" }

        // Registering opens the sign-in module, which counts as a sign-up by the app's own method.
        activity.findViewById<View>(R.id.button_register).performClick()
        awaitMain { module() is SignInModule && module()!!.isResumed }
        // single fails if the sign-up event was recorded none or several times.
        val signUp = analytics.events.single { it.name == FirebaseAnalytics.Event.SIGN_UP }
        assertEquals("Zendelix", signUp.params!!.getString(FirebaseAnalytics.Param.METHOD))
        // The method is recorded both as the event's parameter and as a user property.
        assertEquals("Zendelix", analytics.userProperties["sign_up_method"])
    }

    @Test
    fun signingUpForAChallengeAndSharingItReachFirebaseWithTheChallenge() {
        // logInWithProfile waits until the profile holds user u1, so the detail page sees a
        // logged-in user.
        logInWithProfile("anna", "anna-pw", "u1")
        val analytics = FirebaseAnalytics.getInstance(context).apply { events.clear() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val top = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        activity.open(DetailPageFragment.newInstance("9204", OoiType.CHALLENGE), null)
        // ooiDetailed is non-null once challenge 9204 has loaded on the page opened just above.
        awaitMain { (top() as? DetailPageFragment)?.ooiDetailed != null }
        val page = top() as DetailPageFragment
        // The details fragment then takes the top of the container, and its "Take part" text is
        // searched for below.
        page.onAction(VerboseAction.OPEN_DETAILS)
        // Returns this view if it is a TextView with exactly that text, else the first match among
        // a group's children, depth first; null when there is none.
        fun View.withText(text: String): View? = if (this is TextView && this.text == text) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }
        awaitMain { (top() as? OoiDetailsFragment)?.view?.withText("Take part") != null }
        top()!!.requireView().withText("Take part")!!.performClick()
        // The event may be recorded only after the sign-up round trip, hence the wait.
        awaitMain { analytics.events.any { it.name == "challenge_signup" } }
        // Reads the item id and name parameters of the single event with that name, failing if
        // there are none or several.
        fun item(event: String) = analytics.events.single { it.name == event }.params!!.let { it.getString(FirebaseAnalytics.Param.ITEM_ID) to it.getString(FirebaseAnalytics.Param.ITEM_NAME) }
        assertEquals("9204" to "Zirben-Sammler", item("challenge_signup"))
        // Also waits until 9204 appears among the ids the synchronization API loads, before the
        // test moves on.
        awaitMain { "9204" in oax.communityX().synchronization().loadChallengeIds().sync()!!.data!!.contents.map { it.id } }

        // The challenge's page shares it.
        activity.onBackPressed()
        // Waits until the detail page is on top again and its toolbar menu holds the share item.
        awaitMain { top() === page && page.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.challenge_share) != null }
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.challenge_share, 0)
        // Sharing starts a chooser, and the share event carries the same id and name as the
        // sign-up.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertEquals("9204" to "Zirben-Sammler", item("challenge_shared"))
    }

    @Test
    fun takingPartFromAChallengeListRowAsksForItsTermsThereThenSignsUpAndReachesFirebase() {
        logInWithProfile("anna", "anna-pw", "u1")
        ChallengeKnowledgeSettings(context).setShown(true)
        val analytics = FirebaseAnalytics.getInstance(context).apply { events.clear() }
        // The "community" key opens the My Page module directly; the wait holds until its
        // logged-in layout is shown.
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        val top = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        awaitMain { (top() as? MyPageModule)?.view?.findViewById<View>(R.id.layout_logged_in)?.isShown == true }
        // The fourth circular button leads to MyChallengesFragment, whose toolbar item then opens
        // the list of all challenges.
        activity.findViewById<View>(R.id.circular_buttons_fourth_item).performClick()
        awaitMain { (top() as? MyChallengesFragment)?.view != null }
        top()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.all_challenge_menu, 0)

        // All challenges: the row of one the user has not joined offers to take part; its terms show over the list.
        fun row() = (top() as? ListScreens.ListScreenFragment)?.view?.findViewById<RecyclerView>(R.id.snippet_list)?.let { list ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            // The RecyclerView is measured and laid out by hand at 1080 by 20000 pixels, so its
            // children include the bound rows. The wanted row is then found by its title.
            list.layout(0, 0, 1080, 20000)
            list.children.firstOrNull { it.findViewById<TextView>(R.id.snippet_title).text == "10.000 Höhenmeter" }
        }
        awaitMain { row() != null }
        row()!!.findViewById<View>(R.id.signup_button).performClick()
        // The terms come as an AlertDialog over the list. Its message is checked word for word,
        // and its positive button confirms the sign-up.
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Mit der Teilnahme werden Name und Höhenmeter in der Rangliste gezeigt.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitMain { analytics.events.any { it.name == "challenge_signup" } }
        // The event carries id 2003, the challenge of that row.
        assertEquals("2003", analytics.events.single { it.name == "challenge_signup" }.params!!.getString(FirebaseAnalytics.Param.ITEM_ID))
        awaitMain { "2003" in oax.communityX().synchronization().loadChallengeIds().sync()!!.data!!.contents.map { it.id } }
    }

    @Test
    fun takingPartFromAChallengeListRowLoggedOutOpensTheLoginAndStoresNothing() {
        // No login happens in this test, so the user stays logged out.
        val analytics = FirebaseAnalytics.getInstance(context).apply { events.clear() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val top = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // The start list's row of a running challenge offers to take part.
        fun row() = top()?.view?.findViewById<RecyclerView>(R.id.snippet_list)?.let { list ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            // The same manual layout as above; some children may lack a title view, hence the safe
            // call.
            list.children.firstOrNull { it.findViewById<TextView>(R.id.snippet_title)?.text == "Zirben-Sammler" }
        }
        // Waits until the start list's row for Zirben-Sammler shows its sign-up button.
        awaitMain { row()?.findViewById<View>(R.id.signup_button)?.isShown == true }
        row()!!.findViewById<View>(R.id.signup_button).performClick()
        awaitMain { top() is SignInModule && top()!!.isResumed }
        // Tapping it while logged out opens the sign-in module. No sign-up event is recorded, and
        // the repository holds no joined challenge.
        assertTrue(analytics.events.none { it.name == "challenge_signup" })
        assertTrue(RepositoryManager.instance(context).challenges.loadIds(ChallengesRepositoryQuery(), null).sync()!!.ids.isEmpty())
    }
}
