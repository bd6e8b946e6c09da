package com.zendelix.sdk.objects

/**
 * Something with an id.
 */
interface Identifiable {
    val id: String
}
