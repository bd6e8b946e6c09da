package com.zendelix.sdk.objects.community.authentication

/**
 * A provider the community accepts for single sign-on, with the raw value the platform's pages
 * and links name it by.
 */
enum class SingleSignOnProvider(@JvmField val mRawValue: String) {
    GOOGLE("google");

    companion object {
        /** The provider with the raw value (any case); null for none or an unknown one. */
        @JvmStatic
        fun from(rawValue: String?): SingleSignOnProvider? = values().firstOrNull { it.mRawValue.equals(rawValue, ignoreCase = true) }
    }
}
