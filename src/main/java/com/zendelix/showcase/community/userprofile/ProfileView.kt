package com.zendelix.showcase.community.userprofile

import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/** What a user can ask for on a profile. */
enum class ProfileAction { OPEN_COMPLETED_CHALLENGES }

/** Told of the actions picked on a profile's cards. */
interface ProfileListener {
    fun onAction(action: ProfileAction)
}

/**
 * A card of a user's profile: shows the user, null while there is none.
 */
interface ProfileView {
    fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, user: User?)

    fun setProfileListener(listener: ProfileListener)
}

/** A profile card that is also shown on the personal page and hands its actions to that page. */
interface MyPageListenable {
    fun setMyPageListener(listener: com.zendelix.showcase.community.mypage.MyPageActionListener?)
}
