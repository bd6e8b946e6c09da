package com.zendelix.sdk.objects.ooi

/**
 * A feature the platform grants a user beyond their membership.
 */
enum class FeatureFlag {
    OFFLINE_STORAGE, MY_MAP;

    companion object {
        @JvmStatic
        fun from(rawValue: String): FeatureFlag? = entries.firstOrNull { it.name == rawValue }
    }
}
