package com.zendelix.sdk.api.platformdata

import com.zendelix.sdk.PlatformDataModuleX
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class PlatformDataApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), PlatformDataModuleX
