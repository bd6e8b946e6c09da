package com.zendelix.navigation

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.navigation.Sign
import kotlin.math.roundToLong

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

    /**
     * The guidance's fixed texts. A route may bring its own, in its language, as properties
     * `metaTexts` {rawValue: text}; else the app's text is used. The direction texts tell where
     * the route lies, with the distance to it as [DISTANCE_PLACEHOLDER].
     */
    enum class MetaTextKey(val rawValue: String, @StringRes val fallbackResId: Int) {
        BESIDE_THE_TRACK("beside_the_track", R.string.nav_meta_beside_the_track),
        FAR_OFF_THE_TRACK("far_off_the_track", R.string.nav_meta_far_off_the_track),
        BACK_ON_THE_TRACK("back_on_the_track", R.string.nav_meta_back_on_the_track),
        WRONG_DIRECTION("wrong_direction", R.string.nav_meta_wrong_direction),
        CLAUSE_LINKAGE("clause_linkage", R.string.nav_meta_clause_linkage),
        DIRECTION_AHEAD("direction_ahead", R.string.nav_meta_direction_ahead),
        DIRECTION_SLIGHT_RIGHT("direction_slight_right", R.string.nav_meta_direction_slight_right),
        DIRECTION_RIGHT("direction_right", R.string.nav_meta_direction_right),
        DIRECTION_SHARP_RIGHT("direction_sharp_right", R.string.nav_meta_direction_sharp_right),
        DIRECTION_BEHIND("direction_behind", R.string.nav_meta_direction_behind),
        DIRECTION_SHARP_LEFT("direction_sharp_left", R.string.nav_meta_direction_sharp_left),
        DIRECTION_LEFT("direction_left", R.string.nav_meta_direction_left),
        DIRECTION_SLIGHT_LEFT("direction_slight_left", R.string.nav_meta_direction_slight_left),
    }

    /**
     * Where a distance goes in guidance texts, such as "In {distance} turn left".
     */
    const val DISTANCE_PLACEHOLDER = "{distance}"

    /* The texts of a navigation that ended: off the route (the recording may go on) or at the finish. */
    @StringRes
    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_navigation_ended_head

    @StringRes
    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.nav_destination_reached_head

    @StringRes
    val ENDED_NAVIGATION_TEXT_RES_ID = R.string.nav_navigation_ended_text

    @StringRes
    val PROCEED_TEXT_RES_ID = R.string.nav_proceed

    @StringRes
    val STOP_TEXT_RES_ID = R.string.nav_stop

    /**
     * The feature is a crossing: a point whose properties hold an announcement, for the channel
     * (any channel for null).
     */
    @JvmStatic
    fun isCrossingFeature(feature: com.zendelix.sdk.objects.geojson.GeoJsonFeature, channel: com.zendelix.sdk.objects.navigation.OutputChannel?): Boolean {
        if (feature.json.path("geometry").path("type").asText() != "Point") return false
        val announcement = feature.properties?.get("announcement") ?: return false
        return when (channel) {
            null -> true
            com.zendelix.sdk.objects.navigation.OutputChannel.SPEECH -> announcement.has("speech")
            else -> announcement.has("sign")
        }
    }

    /**
     * Writes a report of the navigation (the route, where the position was matched on it, and the
     * map's picture) to files in the cache, and hands them to the callback on the main thread.
     */
    @JvmStatic
    fun sendDebugReport(context: Context, routeCourse: RouteCourse, snapshot: android.graphics.Bitmap, callback: (List<java.io.File>) -> Unit) {
        val directory = java.io.File(context.cacheDir, "navigation_report")
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        Thread {
            directory.mkdirs()
            val route = java.io.File(directory, "route.geojson").apply { writeText(routeCourse.route?.json?.toString() ?: "{}") }
            val match = routeCourse.locationMatch
            val course = java.io.File(directory, "course.txt").apply {
                writeText(
                    "position: ${match.rawLocation.latitude}, ${match.rawLocation.longitude} (${match.rawLocation.time})\n" +
                        "distance to route: ${match.distanceToRoute} m\n" +
                        "on route: ${routeCourse.onRoute}, wrong direction: ${routeCourse.wrongDirection}\n" +
                        "remaining distance: ${routeCourse.remainingDistance} m, finish reached: ${routeCourse.finishReached}\n"
                )
            }
            val picture = java.io.File(directory, "map.png").apply {
                outputStream().use { snapshot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            }
            main.post { callback(listOf(route, course, picture)) }
        }.start()
    }

    private val DIRECTION_KEYS = listOf(
        MetaTextKey.DIRECTION_AHEAD, MetaTextKey.DIRECTION_SLIGHT_RIGHT, MetaTextKey.DIRECTION_RIGHT,
        MetaTextKey.DIRECTION_SHARP_RIGHT, MetaTextKey.DIRECTION_BEHIND, MetaTextKey.DIRECTION_SHARP_LEFT,
        MetaTextKey.DIRECTION_LEFT, MetaTextKey.DIRECTION_SLIGHT_LEFT
    )

    private val SIGN_DRAWABLES = mapOf(
        "straight" to R.drawable.ic_sign_straight,
        "slight_left" to R.drawable.ic_sign_slight_left,
        "turn_left" to R.drawable.ic_sign_turn_left,
        "sharp_left" to R.drawable.ic_sign_sharp_left,
        "slight_right" to R.drawable.ic_sign_slight_left,
        "turn_right" to R.drawable.ic_sign_turn_left,
        "sharp_right" to R.drawable.ic_sign_sharp_left,
        "u_turn" to R.drawable.ic_sign_u_turn,
        "finish" to R.drawable.ic_sign_finish,
    )

    private val MIRRORED_SIGNS = setOf("slight_right", "turn_right", "sharp_right")

    /**
     * The route's own text for [key], else the app's.
     */
    @JvmStatic
    fun getMetaText(context: Context, route: GeoJson?, key: MetaTextKey): String =
        route?.properties?.path("metaTexts")?.path(key.rawValue)?.takeIf { it.isTextual }?.asText()
            ?: context.getString(key.fallbackResId)

    /**
     * The direction for an angle in degrees clockwise from straight ahead, in eighths of a turn.
     */
    @JvmStatic
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        val degrees = (angle % 360f + 360f) % 360f
        return DIRECTION_KEYS[((degrees + 22.5f) / 45f).toInt() % 8]
    }

    /**
     * Meters as the formatter writes them, first rounded to a multiple of [step] (at least one
     * step) when a step is given.
     */
    @JvmStatic
    fun formatDistance(formatter: DateFormatHelper, meters: Double, step: Double = 0.0): String {
        val rounded = if (step > 0) (meters / step).roundToLong().coerceAtLeast(1) * step else meters
        return formatter.distance().format(rounded)
    }

    @JvmStatic
    fun formatDistance(formatter: DateFormatHelper, meters: Float, step: Double = 0.0): String =
        formatDistance(formatter, meters.toDouble(), step)

    /**
     * The text with the distance, rounded to 10 m, in place of [DISTANCE_PLACEHOLDER]; null
     * without a text or a distance.
     */
    @JvmStatic
    fun formatTextWithDistanceValue(formatter: DateFormatHelper, text: String?, meters: Double): String? {
        if (text == null || meters.isNaN() || meters < 0) return null
        return text.replace(DISTANCE_PLACEHOLDER, formatDistance(formatter, meters, 10.0))
    }

    /**
     * The picture of the sign's turn, 0 for none. Right turns use the left turn's picture
     * mirrored, see [shouldFlipSign].
     */
    @JvmStatic
    @DrawableRes
    fun drawableForSign(sign: Sign?): Int = SIGN_DRAWABLES[sign?.code] ?: 0

    @JvmStatic
    fun shouldFlipSign(sign: Sign?): Boolean = sign?.code in MIRRORED_SIGNS

    /** The languages the crossings' instructions are given in. */
    private val INSTRUCTION_LANGUAGES = setOf("de", "en", "fr", "it")

    /**
     * The language of the instructions where the device's own is not offered: English; null when
     * the device's language is offered.
     */
    fun fallbackLanguage(context: Context): String? =
        if (context.resources.configuration.locales[0].language in INSTRUCTION_LANGUAGES) null else "en"

    /**
     * The route has crossings: points whose properties hold an announcement.
     */
    fun containsCrossingFeatures(geoJson: GeoJson): Boolean = GeoJsonUtils.normalize(geoJson).features.any {
        it.json.path("geometry").path("type").asText() == "Point" && it.properties?.has("announcement") == true
    }
}
