package com.zendelix.navigation

import androidx.annotation.StringRes
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Texts and formatting for turn-by-turn guidance.
 */
object NavigationUtils {

    private val SIGN_NAMES = mapOf(
        "straight" to R.string.nav_sign_straight,
        "slight_left" to R.string.nav_sign_slight_left,
        "turn_left" to R.string.nav_sign_turn_left,
        "sharp_left" to R.string.nav_sign_sharp_left,
        "slight_right" to R.string.nav_sign_slight_right,
        "turn_right" to R.string.nav_sign_turn_right,
        "sharp_right" to R.string.nav_sign_sharp_right,
        "u_turn" to R.string.nav_sign_u_turn,
        "finish" to R.string.nav_sign_finish,
    )

    /**
     * The name of the turn the sign shows, such as "turn left"; 0 for a sign without a known code.
     */
    @JvmStatic
    @StringRes
    fun stringResForSign(sign: Sign?): Int = SIGN_NAMES[sign?.code] ?: 0
}
