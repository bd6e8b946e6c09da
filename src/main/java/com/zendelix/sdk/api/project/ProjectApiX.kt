package com.zendelix.sdk.api.project

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.sync.LocalProjectDataSource

class ProjectApiX(
    oa: OAX,
    configuration: Configuration,
    private val localDataSource: LocalProjectDataSource
) : BaseApiX(oa, configuration), ProjectModuleX
