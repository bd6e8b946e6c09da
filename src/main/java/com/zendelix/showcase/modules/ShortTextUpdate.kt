/*
 * Builds a track-update step that keeps the existing texts and replaces only the short text with
 * the Editable's content when invoked.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.icons.SafeBuilders

internal class ShortTextUpdate(private val mText: Editable) : (Track.Builder, Track) -> Unit {
    override fun invoke(updated: Track.Builder, track: Track) {
        updated.texts(SafeBuilders.textsBuilder(track.texts).shortText(mText.toString()).build())
    }
}
