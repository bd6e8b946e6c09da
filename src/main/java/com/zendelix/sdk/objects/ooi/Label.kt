package com.zendelix.sdk.objects.ooi

/**
 * A mark the platform puts on a content, as its "labels" name it.
 */
enum class Label(val rawValue: String) {
    PREMIUM("premium"),
    PLAN("plan");
}
