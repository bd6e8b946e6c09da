package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A whole content.
 */
open class OoiDetailed(val id: String, val type: OoiType = OoiType.OTHER, val title: String? = null)

class Challenge(id: String, type: OoiType = OoiType.CHALLENGE, title: String? = null) : OoiDetailed(id, type, title)

class AvalancheReport(id: String, type: OoiType = OoiType.AVALANCHE_REPORT, title: String? = null) : OoiDetailed(id, type, title)
