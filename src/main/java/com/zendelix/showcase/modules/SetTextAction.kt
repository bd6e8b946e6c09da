/*
 * Builder action that writes the edited text as the long text, on a texts builder seeded from the
 * current texts. It also sets the teaser text to the same string.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.showcase.framework.icons.SafeBuilders

internal class SetTextAction(private val text: Editable) : ((Gastronomy.Builder, Gastronomy) -> Unit) {

    override fun invoke(builder: Gastronomy.Builder, currentData: Gastronomy) {
        builder.texts(SafeBuilders.textsBuilder(currentData.texts).longText(text.toString()).build())
            .teaserText(text.toString())
    }
}
