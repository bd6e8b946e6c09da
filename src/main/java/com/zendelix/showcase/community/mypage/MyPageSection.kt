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

    /** The same as onMyPageAction, by the name some cards call it. */
    fun onAction(action: MyPageAction) = onMyPageAction(action)
}

/**
 * A card of the personal page: shows the user (null when logged out) with the state of the sync,
 * and hands its actions to the listener. Cards take the listener and the user by one of two names
 * each; the page calls setListener and update, which pass them on.
 */
interface MyPageSection {
    fun setListener(listener: MyPageActionListener?) = setMyPageListener(listener)

    fun setMyPageListener(listener: MyPageActionListener?) {}

    fun update(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, user: User?, syncStatus: SyncStatus) =
        bind(oax, glide, formatter, user, syncStatus)

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?, syncStatus: SyncStatus) =
        bindUserWithSync(oa, glideRequests, formatter, user, syncStatus)

    fun bindUserWithSync(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?, syncStatus: SyncStatus) {}
}
