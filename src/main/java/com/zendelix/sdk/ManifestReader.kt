package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the client's configuration from the manifest's meta-data: the project and the API server
 * ("production", "approval", "development" or a URL).
 */
object ManifestReader {
    private const val PROJECT = "com.zendelix.sdk.PROJECT"
    private const val API_SERVER = "com.zendelix.sdk.API_SERVER"

    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return null
        val project = metaData.getString(PROJECT) ?: return null
        val apiServer = when (val server = metaData.getString(API_SERVER)) {
            null, "production" -> Configuration.ApiServer.production()
            "approval" -> Configuration.ApiServer.approval()
            "development" -> Configuration.ApiServer.development()
            else -> Configuration.ApiServer.other(server)
        }
        return Configuration.builder(project, apiServer).build()
    }
}
