package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.StaticMapModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class StaticMapApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), StaticMapModule
