/*
 * Gives a one-shot vibration at default strength: 20 ms for a click, 50 ms for a long press.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A short buzz that confirms a tap or a long press.
 */
object HapticUtils {

    @JvmStatic
    fun performClickFeedback(context: Context?) = vibrate(context, 20)

    @JvmStatic
    fun performLongPressFeedback(context: Context) = vibrate(context, 50)

    private fun vibrate(context: Context?, millis: Long) {
        // A null context, or a service that is not a Vibrator, skips the buzz.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
