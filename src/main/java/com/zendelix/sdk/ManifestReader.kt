package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager
import okhttp3.Credentials

/**
 * Reads the client's configuration from the manifest's meta-data: the project, the API server
 * ("production", "approval", "development" or a URL) and, where given, the API's credentials.
 */
object ManifestReader {
    private const val PROJECT = "com.zendelix.sdk.PROJECT"
    private const val API_SERVER = "com.zendelix.sdk.API_SERVER"
    private const val API_USER = "com.zendelix.sdk.API_USER"
    private const val API_PASSWORD = "com.zendelix.sdk.API_PASSWORD"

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
        val user = metaData.getString(API_USER)
        val password = metaData.getString(API_PASSWORD)
        val credentials = if (user != null && password != null) Credentials.basic(user, password) else null
        return Configuration.builder(project, apiServer).apiServer(apiServer, credentials).build()
    }
}
