/*
 * Stays empty until bind receives a user. It then adds a community header with a contributions
 * button, and requests a purchase count asynchronously. When that count arrives, it may append an
 * account header with membership and purchases buttons. buttonCount counts every header and button
 * added, so binding with a null user removes exactly that many trailing children.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.features.FeatureToggles
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.content.MyPageButtonContainer

class MyPageLowerAdditionalButtonsView : MyPageButtonContainer, MyPageSection {

    private var listener: MyPageActionListener? = null
    /**
     * Unlike the library view, this counts headers as well as buttons, because everything here is
     * added by bind and must be removed on sign-out.
     */
    private var buttonCount = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    private fun initView() {
        visibility = View.VISIBLE
        buttonCount = 0
    }

    // MARK: MyPageSection

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user != null) {
            // Only the first bind with a user builds the section; later binds while signed in
            // leave it as it is.
            if (buttonCount == 0) {
                addHeader(R.string.community, showHorizontalDivider = true, bulletView = true)
                ++buttonCount
                addButton(R.string.contributions, com.zendelix.alpenverein.R.drawable.ic_comment_24dp)
                    .setOnClickListener {
                        onCommentsClicked(this, it)
                    }
                ++buttonCount

                // The account buttons are added inside the callback, so they appear only after the
                // purchase count returns.
                RepositoryManager.instance(context.applicationContext)
                    .purchases
                    .countRequest
                    .async {
                        addAccountButtons(this, user, it)
                    }
            }
        } else {
            while (buttonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                --buttonCount
            }
            buttonCount = 0
        }
    }

    private fun onCommentsClicked(buttons: MyPageLowerAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_COMMENTS)
    }

    // MARK: -

    private fun addAccountButtons(buttons: MyPageLowerAdditionalButtonsView, user: User, purchaseCount: Int?) {
        // The membership button shows when online or when the user's membership is pro; a null
        // membership counts as not pro through the == true check.
        val showMembershipButton = FeatureToggles.isOnline(buttons.context)
                || user.membership?.isProUser == true

        // A null purchase count is treated as 0, so no purchases button appears.
        val showPurchasesButton = (purchaseCount ?: 0) > 0

        // With neither button, the account header is skipped too and buttonCount is unchanged.
        // Example: offline, not pro, purchaseCount 2 adds the header plus purchases, raising
        // buttonCount from 2 to 4.
        if (!(showMembershipButton || showPurchasesButton)) return

        buttons.addHeader(R.string.community_myAccount, showHorizontalDivider = true, bulletView = true)
        // The header is counted so that signing out removes it along with the buttons.
        ++buttons.buttonCount

        if (showMembershipButton) {
            buttons.addButton(R.string.community_myPayments)
                .setOnClickListener {
                    onMembershipClicked(buttons, it)
                }
            ++buttons.buttonCount
        }

        if (showPurchasesButton) {
            buttons.addButton(R.string.community_purchases)
                .setOnClickListener {
                    onPurchasesClicked(buttons, it)
                }
            ++buttons.buttonCount
        }
    }

    private fun onMembershipClicked(buttons: MyPageLowerAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
    }

    private fun onPurchasesClicked(buttons: MyPageLowerAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_PURCHASES)
    }
}
