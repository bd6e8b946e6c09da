package com.zendelix.showcase.framework.icons

import com.zendelix.sdk.objects.ooi.Texts

/**
 * Builders of objects that may be missing: of a copy where there is one, of a new one where not.
 */
object SafeBuilders {
    @JvmStatic
    fun textsBuilder(texts: Texts?): Texts.Builder = texts?.newBuilder() ?: Texts.builder()
}
