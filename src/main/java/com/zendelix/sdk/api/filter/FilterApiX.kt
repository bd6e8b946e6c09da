package com.zendelix.sdk.api.filter

import com.zendelix.sdk.FilterModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class FilterApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), FilterModule
