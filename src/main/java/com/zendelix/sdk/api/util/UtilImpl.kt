package com.zendelix.sdk.api.util

import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class UtilImpl(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), UtilModule
