/*
 * Checks My page's list of the user's challenges against the test server. After a forced challenge
 * sync, and with the knowledge page marked as seen, the list shows three titles in a set order.
 * Leaving the first challenge through its page's toolbar and a confirm dialog removes it from the
 * list and from the server's ids. The list helpers return nothing until MyChallengesFragment is on
 * top, so they can be polled while navigation is still under way.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.settings.ChallengeKnowledgeSettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MyChallengesFragmentTest : PlatformServerTest() {

    private fun MainActivity.module() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Lays the list out at 1080 by 20000 on every call, so the rows read next are children for
     * every entry that fits.
     */
    private fun MainActivity.list(): RecyclerView? = (module() as? MyChallengesFragment)?.view?.findViewById<RecyclerView>(R.id.snippet_list)?.also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 20000)
    }

    /**
     * Returns an empty list rather than null while another fragment is shown, which lets the
     * equality waits keep polling.
     */
    private fun MainActivity.rows(): List<String> = list()?.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.snippet_title).text.toString() }
    }.orEmpty()

    private fun serverChallenges() = oax.communityX().synchronization().loadChallengeIds().sync()!!.data!!.contents.map { it.id }

    @Test
    fun myChallengesShowJoinedCompletedAndFinishedOnesAndOneIsLeftAfterConfirming() {
        logInWithProfile("lena", "lena-pw", "u3")
        var synced = false
        // The callback sets the flag whatever the sync's result, so the wait ensures only that the
        // sync has finished.
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.CHALLENGES) { synced = true }
        awaitMain { synced }
        // The challenges' knowledge page was seen before: My page's challenges button goes straight to the list.
        ChallengeKnowledgeSettings(context).setShown(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().get()
        awaitMain { (activity.module() as? MyPageModule)?.view?.findViewById<View>(R.id.layout_logged_in)?.isShown == true }

        // The fourth circular button leads to the challenges list.
        activity.findViewById<View>(R.id.circular_buttons_fourth_item).performClick()
        val joined = "Sommer-Laufchallenge 50 km"
        // Running first, then completed (the goal reached), then finished; 2003 has not begun.
        val all = listOf(joined, "Gipfelsammler Karwendel", "Radeln rund um München")
        // The wait compares whole lists, so both order and count must match.
        awaitMain { activity.rows() == all }

        activity.list()!!.getChildAt(0).performClick()
        awaitMain { (activity.module() as? DetailPageFragment)?.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.challenge_leave) != null }
        val page = activity.module()!!.requireView()
        page.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.challenge_leave, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog's message names the challenge being left.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(joined))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitMain { activity.rows() == all.drop(1) }
        // On the server, the user's challenge ids become exactly these three.
        awaitMain { serverChallenges().toSet() == setOf("2002", "2003", "8201") }
    }
}
