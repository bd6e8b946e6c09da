package com.zendelix.showcase.content.list.items

import android.view.View
import androidx.core.util.Pair
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A row that offers its views showing the content for a shared element transition.
 */
interface SharedElementsProvider {
    fun getSharedElements(ooi: OoiDetailed): Collection<Pair<View, String>>
}
