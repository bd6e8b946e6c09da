package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The community user's profile: their membership, the features they may use and what they may do
 * with each type of content.
 */
class User @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val membership: Membership? get() = value("membership", Membership::class.java)

    /** The user groups the user belongs to. */
    val groups: List<com.zendelix.sdk.objects.IdObject>? get() = list("groups", com.zendelix.sdk.objects.IdObject::class.java)

    /** The regions the user marked as favourites. */
    val regions: List<com.zendelix.sdk.objects.IdObject>? get() = list("regions", com.zendelix.sdk.objects.IdObject::class.java)

    /** The picture of the user themself; their primary image is the cover of their profile. */
    val profileImage: Image? get() = value("profileImage", Image::class.java)

    val featureFlags: List<FeatureFlag>? get() = list("featureFlags", String::class.java)?.mapNotNull { FeatureFlag.from(it) }

    val permissions: UserPermissions? get() = value("permissions", UserPermissions::class.java)

    /** What the user set for their account, such as their private zones; sent to the server on sync. */
    val accountSettings: AccountSettings? get() = value("accountSettings", AccountSettings::class.java)
    val consentSettings: List<com.zendelix.sdk.objects.ooi.ConsentSetting> get() = list("consentSettings", com.zendelix.sdk.objects.ooi.ConsentSetting::class.java).orEmpty()

    /** The badges the user earned by completing challenges. */
    val achievements: List<UserAchievement> get() = list("achievements", UserAchievement::class.java).orEmpty()

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, User>(json, ::User) {
        fun accountSettings(accountSettings: AccountSettings?) = set("accountSettings", accountSettings)

        /** Puts the consent in the place of the one with its group and key, or adds it. */
        fun updateConsentSetting(setting: com.zendelix.sdk.objects.ooi.ConsentSetting?): Builder {
            setting ?: return this
            val others = build().consentSettings.filterNot { it.group == setting.group && it.key == setting.key }
            return set("consentSettings", others + setting)
        }
    }
}

class AccountSettings @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val privateZones: List<PrivateZone>? get() = list("privateZones", PrivateZone::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, AccountSettings>(json, ::AccountSettings) {
        fun privateZones(privateZones: List<PrivateZone>?) = set("privateZones", privateZones)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/**
 * A badge the user earned, with the time they earned it.
 */
class UserAchievement @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val achievement: Badge get() = Badge(json.get("achievement") as? ObjectNode ?: emptyJson())
    val achievedAt: String? get() = text("achievedAt")

    /** The badge: its title and its images. */
    class Badge(json: ObjectNode) : com.zendelix.sdk.objects.IdObject(json) {
        val images: List<Image> get() = list("images", Image::class.java).orEmpty()
    }
}

class UserPermissions @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val content: List<ContentPermissions>? get() = list("content", ContentPermissions::class.java)
}

/**
 * What the user may do with contents of a type: rights such as "updateOf".
 */
class ContentPermissions @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    class Right(@JvmField val mRawValue: String)

    val type: OoiType get() = OoiType.fromRawValue(text("type"))
    val permissions: List<Right>? get() = list("permissions", String::class.java)?.map { Right(it) }
}
