package com.zendelix.sdk.api.iap

import com.zendelix.sdk.InAppPurchasesModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class InAppPurchasesApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), InAppPurchasesModule
