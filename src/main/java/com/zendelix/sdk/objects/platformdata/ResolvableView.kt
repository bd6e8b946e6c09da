package com.zendelix.sdk.objects.platformdata

/**
 * An editing block that the platform data names for a category, as its JSON names it.
 */
enum class ResolvableView(val mRawValue: String) {
    /** The exposition compass and the risk potential. */
    EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),

    /** The belay (protection) details of a climb. */
    BELAY_BLOCK_EDIT("belayBlockEdit")
}
