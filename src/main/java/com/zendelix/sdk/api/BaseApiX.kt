package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX

/**
 * The base of the API implementations that need the whole OAX client.
 */
abstract class BaseApiX(protected val oax: OAX, configuration: Configuration) : BaseApi(oax, configuration)
