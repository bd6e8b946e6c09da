package com.zendelix.sdk.api.buddybeacon

import com.zendelix.sdk.BuddyBeaconModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX

class BuddyBeaconApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), BuddyBeaconModule
