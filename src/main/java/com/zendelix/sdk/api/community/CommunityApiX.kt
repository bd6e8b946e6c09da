package com.zendelix.sdk.api.community

import com.zendelix.sdk.CommunityChallengesModule
import com.zendelix.sdk.CommunityModuleX
import com.zendelix.sdk.CommunitySynchronizationModule
import com.zendelix.sdk.CommunityUserModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class CommunityApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CommunityModuleX {

    override fun user(): CommunityUserModule = CommunityUserApi(oax, configuration)

    override fun incentives(): com.zendelix.sdk.CommunityIncentivesModule = CommunitySynchronizationApi(oax, configuration)

    override fun challenges(): CommunityChallengesModule = CommunityChallengesApi(oax, configuration)

    override fun synchronization(): CommunitySynchronizationModule = CommunitySynchronizationApi(oax, configuration)
}
