package com.zendelix.showcase.community.mypage

import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Told of the actions the user picks on the personal page.
 */
interface MyPageActionListener {
    fun onMyPageAction(action: MyPageAction)
}

/**
 * A card of the personal page: shows the user (null when logged out) with the state of the sync,
 * and hands its actions to the listener.
 */
interface MyPageSection {
    fun setListener(listener: MyPageActionListener?)

    fun update(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, user: User?, syncStatus: SyncStatus)
}
