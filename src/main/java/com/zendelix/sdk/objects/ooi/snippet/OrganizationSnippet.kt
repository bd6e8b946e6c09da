package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * An organization in short, such as a challenge's sponsor.
 */
class OrganizationSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)
