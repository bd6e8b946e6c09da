package com.zendelix.sdk.objects.ooi

/**
 * Whether a content (a hut, a trail, a lift) is open now, as its JSON names it in "openState".
 */
enum class OpenState(val rawValue: String) {
    OPENED("opened"),
    CLOSED("closed"),
    PARTLY_OPENED("partlyOpened"),
    UNKNOWN("unknown");

    companion object {
        @JvmStatic
        fun from(rawValue: String?): OpenState? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
