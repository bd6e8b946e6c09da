/*
 * Inflates a row of four circular items and turns their clicks into MyPageAction values for a
 * MyPageActionListener. The challenges item's visibility comes from a boolean resource at
 * construction. The images item is shown only once an async image count returns more than zero.
 * When that count arrives, the contributions item is set visible or gone depending on the images
 * and challenges items, so the row's final layout is settled only after the callback. bind does
 * nothing, so the row does not depend on the user or sync status.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection

class MyPageCircularButtonsView : ConstraintLayout, MyPageSection {

    /**
     * Target of every click action; null until setListener is called, and the safe calls below
     * make clicks before then do nothing.
     */
    private var listener: MyPageActionListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        // Must run before the findViewById calls below, which look up the items inside this
        // inflated layout.
        View.inflate(context, R.layout.view_my_page_circular_buttons, this)

        val baskets = findViewById<View>(R.id.circular_buttons_first_item)
        baskets.setOnClickListener {
            onBasketsClicked(this, it)
        }

        val challenges = findViewById<View>(R.id.circular_buttons_fourth_item)
        // Shown only when the challenges__enabled boolean resource is true. Because the
        // contributions check below reads this item's visibility, disabling challenges also lets
        // contributions appear.
        challenges.visibility = when {
            challenges.resources.getBoolean(com.zendelix.navigation.R.bool.challenges__enabled) -> View.VISIBLE
            else                                                                                    -> View.GONE
        }
        challenges.setOnClickListener {
            onChallengesClicked(this, it)
        }

        val images = findViewById<View>(R.id.circular_buttons_second_item)
        // The count arrives asynchronously and may be null; updateImagesItem handles both the null
        // and the zero case.
        RepositoryManager.instance(images.context)
            .images
            .countRequest
            .async {
                updateImagesItem(images, owner = this, it)
            }
    }

    private fun onBasketsClicked(buttons: MyPageCircularButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_BASKETS)
    }
    private fun onChallengesClicked(buttons: MyPageCircularButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_CHALLENGES)
    }

    /**
     * Example: count null or 0 hides images, so contributions becomes VISIBLE; count 3 with
     * challenges enabled shows images and hides contributions.
     */
    private fun updateImagesItem(images: View, owner: MyPageCircularButtonsView, count: Int?) {
        if (count != null && count > 0) {
            images.visibility = View.VISIBLE
            // The images click listener is attached only when the item is shown.
            images.setOnClickListener { onImagesClicked(owner, it) }
        } else {
            images.visibility = View.GONE
        }

        val contributions = owner.findViewById<View>(R.id.circular_buttons_third_item)
        // Reads the second item again by id, which is the same view as images, after its
        // visibility was just set above.
        val images2ndLastItemType = owner.findViewById<View>(R.id.circular_buttons_second_item)?.visibility
        val images1stLastItemType = owner.findViewById<View>(R.id.circular_buttons_fourth_item)?.visibility
        // The contributions item is only shown when one of the other items is hidden
        contributions.visibility =
            if (images2ndLastItemType == View.GONE || images1stLastItemType == View.GONE) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Attached whether or not contributions ends up visible; a GONE view receives no taps
        // anyway.
        contributions.setOnClickListener {
            onContributionsClicked(owner, it)
        }
    }

    private fun onImagesClicked(buttons: MyPageCircularButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_IMAGES)
    }

    private fun onContributionsClicked(buttons: MyPageCircularButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)
    }

    // MARK: MyPageSection

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    /**
     * Intentionally empty; the row's contents come only from resources and the image count.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        user: User?,
        syncStatus: SyncStatus
    ) {
    }
}
