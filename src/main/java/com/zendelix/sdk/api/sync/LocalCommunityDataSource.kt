/*
 * Holds only the client bound through setOA; it adds no requests of its own.
 */
package com.zendelix.sdk.api.sync

class LocalCommunityDataSource : LocalDataSource()
