package com.zendelix.showcase.framework.icons

import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Reads the user's membership data.
 */
object MembershipHelper {

    /** The membership is the highest there is (Pro+), so there is nothing to upgrade to. */
    @JvmStatic
    fun hasActiveMembership(membership: com.zendelix.sdk.objects.ooi.Membership): Boolean = isProPlus(membership)

    /** The user's consent with the group and key; null when the user or the consent is missing. */
    @JvmStatic
    fun findConsentSetting(user: User?, group: String, key: String): ConsentSetting? =
        user?.consentSettings?.firstOrNull { it.group == group && it.key == key }

    /** What the user may do with contents of the type, such as creating them; empty when the user has no rights for it. */
    @JvmStatic
    fun permissionsOf(user: User, type: com.zendelix.sdk.objects.ooi.snippet.OoiType): Collection<com.zendelix.sdk.objects.ooi.Permission> =
        user.permissions?.content?.firstOrNull { it.type == type }?.permissions
            ?.mapNotNull { com.zendelix.sdk.objects.ooi.Permission.from(it.mRawValue) }?.toSet().orEmpty()
}
