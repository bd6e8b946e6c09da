package com.zendelix.sdk.api.sync.engine

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * What a sync step gives: its data, or the error that stopped it.
 */
class SyncData<T>(val data: T?, val error: SyncError?) {
    companion object {
        @JvmStatic
        fun <T> create(data: T?, error: SyncError?) = SyncData(data, error)
    }
}

/**
 * Why a sync step failed: NOT_LOGGED_IN and NETWORK_ERROR stop the sync, CONTINUE_WITH_OBJECT_ERROR
 * skips the object.
 */
enum class SyncError {
    NOT_LOGGED_IN, NETWORK_ERROR, CONTINUE_WITH_OBJECT_ERROR;

    /**
     * What to tell the user of the error; null for an object's error that the sync went past.
     */
    fun userErrorMessage(context: android.content.Context?): String? = when (this) {
        NOT_LOGGED_IN -> context?.getString(com.zendelix.alpenverein.R.string.sync_error_not_logged_in)
        NETWORK_ERROR -> context?.getString(com.zendelix.alpenverein.R.string.sync_error_network)
        CONTINUE_WITH_OBJECT_ERROR -> null
    }
}

/**
 * An object as the server has it.
 */
class ResultObject(val id: String, val json: ObjectNode, val snippetJson: ObjectNode, val lastModifiedAt: String?)

/**
 * An object deleted on the server, with what the server still says of it.
 */
class DeleteResultObject(val id: String, val json: ObjectNode?)
