package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.NavigationModule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.sync.LocalNavigationDataSource

class NavigationApi(
    oa: OAX,
    configuration: Configuration,
    private val localDataSource: LocalNavigationDataSource
) : BaseApiX(oa, configuration), NavigationModule
