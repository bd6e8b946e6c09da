package com.zendelix.showcase.content.verbose

import com.zendelix.sdk.objects.IdObject

/**
 * Scores contents for ordering them.
 */
object OoiScoreCalculator {

    /**
     * The platform's ranking of the content (0 to 100), or NaN when it has none.
     */
    @JvmStatic
    fun score(ooi: IdObject): Double = ooi.meta?.ranking ?: Double.NaN
}
