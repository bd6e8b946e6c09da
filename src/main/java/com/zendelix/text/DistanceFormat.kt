// Whether a formatted distance carries its unit.
package com.zendelix.text

enum class DistanceFormat { VALUE_ONLY, VALUE_AND_UNIT }
