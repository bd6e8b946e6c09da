// How hard an outdoor object (a slope, a tour) is.
package com.zendelix.sdk.objects.ooi

enum class DifficultyLabel { EASY, MODERATE, DIFFICULT, UNKNOWN }
