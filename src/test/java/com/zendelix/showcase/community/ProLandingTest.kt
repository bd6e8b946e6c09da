/*
 * Robolectric tests cover the Pro upgrade path against the local platform server.
 * openLandingSheet() logs in a user without Pro, opens My page, taps the upgrade banner and
 * returns the ProLandingSliderFragment it opened among the child fragments. The tests read plan
 * prices from the landing pages, start purchases and follow the billing library's
 * ProxyBillingActivity. Run with nothing sent back, it leaves the user unpaid; sending a purchase
 * through its result receiver ends with a synced profile that holds a Pro subscription.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProxyBillingActivity
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView
import com.zendelix.showcase.content.verbose.views.PremiumView
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pro: the banner on My page, the landing sheet with the billing client's prices, buying unpaid and paid. */
class ProLandingTest : PlatformServerTest() {

    private lateinit var activity: MainActivity

    /** As anna (no Pro), My page with its upgrade banner; a tap on it opens the landing sheet. */
    private fun openLandingSheet(): ProLandingSliderFragment {
        logInWithProfile("anna", "anna-pw", "u1")
        // visible() attaches the window so isShown can become true; without it the banner wait
        // could never pass.
        activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.showMenuItem(context, "community")).setup().visible().get()
        val banner = activity.findViewById<ProMembershipUpgradeView>(R.id.pro_membership_upgrade_view)
        awaitMain { banner.isShown }
        assertEquals(context.getString(R.string.teaser_pro_title), banner.findViewById<TextView>(R.id.advantage_view).text.toString())
        banner.performClick()
        // The sheet is a child of whichever top-level fragment hosts My page, so the child
        // managers of every fragment are searched.
        awaitMain { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is ProLandingSliderFragment } }
        return activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is ProLandingSliderFragment } as ProLandingSliderFragment
    }

    /**
     * Finds a landing page by its "pro_landing_page" argument; returns null until the pager has
     * created that page, so callers wait on it.
     */
    private fun ProLandingSliderFragment.page(index: Int): View? =
        childFragmentManager.fragments.firstOrNull { it is ProLandingFragment && it.arguments?.getInt("pro_landing_page") == index }?.view

    private fun View.price() = findViewById<TextView>(R.id.price_text).text.toString()

    /** The purchase flow the app started, as the billing client's screen gets it. */
    private fun startedPurchaseFlow() = shadowOf(activity).nextStartedActivity.also {
        assertEquals(ProxyBillingActivity::class.java.name, it.component?.className)
    }

    @Test
    fun bannerOpensTheLandingSheetWithThePlansAtTheBillingClientsPrices() {
        val sheet = openLandingSheet()
        // Prices come from the billing client asynchronously, so the test waits for the formatted
        // price rather than asserting at once.
        awaitMain { sheet.page(0)?.price() == "€29.99" }
        val buy = sheet.page(0)!!.findViewById<Button>(R.id.button_pro)
        assertEquals(context.getString(R.string.purchase_proMember_none), buy.text.toString())
        assertTrue(buy.isEnabled)

        // Moving the pager to index 1 makes it create the second plan's page.
        sheet.requireView().findViewById<ViewPager2>(R.id.pro_landing_pager).currentItem = 1
        awaitMain { sheet.page(1)?.price() == "€59.99" }
        assertTrue(sheet.page(1)!!.findViewById<Button>(R.id.button_pro_plus).isEnabled)
    }

    @Test
    fun buyingWithTheStandInEndsUnpaidAndPremiumContentStaysLocked() {
        val sheet = openLandingSheet()
        awaitMain { sheet.page(0)?.findViewById<Button>(R.id.button_pro)?.isEnabled == true }
        sheet.page(0)!!.findViewById<Button>(R.id.button_pro).performClick()
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        // The billing activity runs on the started intent, but nothing is sent to its result
        // receiver, unlike in the paid test.
        Robolectric.buildActivity(ProxyBillingActivity::class.java, startedPurchaseFlow()).setup()
        sheet.dismiss()

        // The premium tour's page still offers it for its price; buying it ends unpaid too.
        activity.open(DetailPageFragment.newInstance("9350", OoiType.TOUR), null)
        fun premium() = activity.findViewById<PremiumView?>(R.id.premium_view)
        fun unlock() = premium()?.findViewById<Button>(R.id.description_button_purchase)
        awaitMain { unlock()?.text?.toString() == "Unlock tour (€3.99)" && premium()!!.isShown }
        unlock()!!.performClick()
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(ProxyBillingActivity::class.java, startedPurchaseFlow()).setup()
        // Drains the main looper so any pending result handling finishes before the locked state
        // is asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(premium()!!.isShown)
        assertFalse(UserProfileLiveData.get(context).value!!.membership!!.isProUser())
        assertTrue(UserProfileLiveData.get(context).value!!.json.path("purchases").isEmpty)
    }

    @Test
    fun aPaidSubscriptionIsValidatedByTheServerAndTheUserBecomesProAfterTheProfileSync() {
        val sheet = openLandingSheet()
        awaitMain { sheet.page(0)?.findViewById<Button>(R.id.button_pro)?.isEnabled == true }
        sheet.page(0)!!.findViewById<Button>(R.id.button_pro).performClick()
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }

        // Play's part: the user pays, and the flow hands the purchase back to the billing client.
        val purchase = """{"orderId": "GPA.1", "packageName": "${context.packageName}", "productId": "pro_subscription",
            "purchaseTime": 1765900000000, "purchaseState": 0, "purchaseToken": "token-pro-1", "acknowledged": false}"""
        // Sending OK with the purchase list through the receiver carried by the flow's intent
        // hands the purchase to the billing client. The suppression covers the deprecated untyped
        // getParcelableExtra.
        @Suppress("DEPRECATION")
        startedPurchaseFlow().getParcelableExtra<ResultReceiver>("result_receiver")!!.send(BillingClient.BillingResponseCode.OK,
            Bundle().apply { putStringArrayList(BillingClient.INAPP_PURCHASE_DATA_LIST, arrayListOf(purchase)) })

        // Pro shows only after the profile syncs, so the wait is on UserProfileLiveData rather
        // than on the purchase callback.
        awaitMain { UserProfileLiveData.get(context).value?.membership?.isProUser() == true }
        val buy = sheet.page(0)!!.findViewById<Button>(R.id.button_pro)
        // Once the user is Pro, the button shows the current-membership text and is disabled.
        awaitMain { buy.text.toString() == context.getString(R.string.landingpage_pro_button_yourMembership) }
        assertFalse(buy.isEnabled)
        val subscription = UserProfileLiveData.get(context).value!!.membership!!.subscriptions.single()
        assertEquals("membership_pro", subscription.payedContentId)
        assertEquals(context.getString(R.string.app__project_id), subscription.buyPlace)
    }
}
