package com.zendelix.sdk.objects.ooi

/**
 * A label the platform puts on a content, as its JSON names it in "labels".
 */
enum class Label(val rawValue: String) {
    PREMIUM("premium"),
    PLAN("plan"),
    PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),
    BADGE_EXPLORERS_CHOICE("explorersChoice"),
    BADGE_ZENDELIX_AWARD("zendelixAward"),
    PRE_SALE_AVAILABLE("preSaleAvailable"),
    REGISTRATION_REQUIRED("registrationRequired");
}
