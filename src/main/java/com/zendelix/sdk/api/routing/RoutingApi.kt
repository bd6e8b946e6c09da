package com.zendelix.sdk.api.routing

import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class RoutingApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), RoutingModule
