package com.zendelix.showcase.offline

/**
 * A download of an offline map is complete: the map's id and the local id its files are kept under.
 */
class OfflineDownloadState(val mapId: String?, val localId: Long)
