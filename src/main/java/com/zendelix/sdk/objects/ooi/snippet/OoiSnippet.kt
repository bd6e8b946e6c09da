package com.zendelix.sdk.objects.ooi.snippet

/**
 * A content in short, as lists and maps show it.
 */
open class OoiSnippet(val id: String, val type: OoiType = OoiType.OTHER, val title: String? = null)

class ChallengeSnippet(id: String, type: OoiType = OoiType.CHALLENGE, title: String? = null) : OoiSnippet(id, type, title)

class AvalancheReportSnippet(id: String, type: OoiType = OoiType.AVALANCHE_REPORT, title: String? = null) : OoiSnippet(id, type, title)

class ImageSnippet(id: String, type: OoiType = OoiType.OTHER, title: String? = null) : OoiSnippet(id, type, title)

class WebcamSnippet(id: String, type: OoiType = OoiType.OTHER, title: String? = null) : OoiSnippet(id, type, title)
