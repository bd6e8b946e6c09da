/*
 * Turns one RouteCourse snapshot for the WATCH output channel into a state id from the companion
 * constants, plus a DashboardTexts object that holds the watch dashboard's text, color, sign image
 * and optional expiry time. The constructor runs calculate once, which tests conditions in a fixed
 * priority order and stores the first match through one of the two setState overloads. The inner
 * DashboardTexts subclasses can then be refreshed by calling update with a newer next crossing and
 * distances, and they format distances with the shared formatter. The companion's
 * notificationNeeded decides whether a move between two state ids should raise a notification.
 */
package com.zendelix.navigation

import android.content.Context
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.objects.navigation.OutputChannel

class WearNavigationState(val context: Context, routeCourse: RouteCourse) {

    // -------------------------------------------------------------------------
    // region DashboardTexts
    // -------------------------------------------------------------------------

    abstract class DashboardTexts {

        /**
         * The dashboard's top and bottom lines; either may be null, and message joins whichever
         * are present.
         */
        var upperText: String? = null
        var lowerText: String? = null

        /**
         * in ms since 1970
         */
        var showUntil: Long = -1

        /**
         * Holds one of COLOR_NORMAL, COLOR_WARNING or COLOR_DANGER, which each subclass sets again
         * on every update.
         */
        var color = COLOR_NORMAL

        /**
         * Sign code of the crossing.
         */
        var image: String? = null

        /**
         * Called with the current next crossing and distances so a subclass can recompute its
         * texts; subclasses that track a specific crossing leave their texts untouched once a
         * different crossing becomes next.
         */
        abstract fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float)

        val message: String
            get() {
                val b = StringBuilder()

                // Local copies of the mutable properties let the null checks smart-cast them. The
                // separator is added only when both are present, so "200 m" and "turn left" give
                // "200 m turn left", one alone gives just that text, and both null give an empty
                // string.
                val upperText = upperText
                val lowerText = lowerText

                if (upperText != null) {
                    b.append(upperText)
                }
                if (lowerText != null) {
                    if (b.isNotEmpty()) {
                        b.append(" ")
                    }
                    b.append(lowerText)
                }

                return b.toString()
            }

    }

    /**
     * state is the off-route state id that chose this object; it decides both the message and the
     * color.
     */
    inner class OffRouteDashboardTexts(val state: Int) : DashboardTexts() {

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {
            // Wrong direction always shows only the wrong-way text. Otherwise a distance to the
            // route above 2.5 is shown with the "to route" hint, and anything up to 2.5 shows the
            // plain not-on-route message.
            if (state == STATE_WRONG_DIRECTION) {
                upperText = null
                lowerText = context.getString(R.string.route_navigation_wrong_way)
            } else if (distanceToRoute > 2.5) {
                upperText = NavigationUtils.formatDistance(formatter, distanceToRoute.toDouble())
                lowerText = context.getString(R.string.nav_dashboard_toroute)
            } else {
                upperText = null
                lowerText = context.getString(R.string.nav_dashboard_notonroute)
            }

            // Only STATE_GONE_OFF_ROUTE is drawn as danger; going off route and wrong direction
            // are drawn as warnings.
            color = if (state == STATE_GONE_OFF_ROUTE) COLOR_DANGER else COLOR_WARNING
        }

    }

    /**
     * crossing is the next crossing at construction time, and isFinish marks it as the route's
     * finish crossing.
     */
    inner class OnRouteDashboardTexts(
        val crossing: RouteCourse.RouteCrossing?,
        private val isFinish: Boolean
    ) : DashboardTexts() {

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {
            // With no next crossing both texts are cleared. With a next crossing whose
            // featureIndex differs from the captured one, the previous texts and image are kept.
            if (nextCrossing == null) {
                upperText = null
                lowerText = null
            } else {
                val nextIndex = nextCrossing.featureIndex
                val selfIndex = crossing?.featureIndex
                if (selfIndex != null && nextIndex == selfIndex && nextCrossing.featureIndex == crossing?.featureIndex) {
                    val announcement = nextCrossing.crossing.announcement
                    val sign = announcement?.sign
                    val signIcon = sign?.alternateCode ?: sign?.code
                    image = "$signIcon"

                    val distance = nextCrossing.distance.toDouble()
                    // Distances above 5.0 are formatted, for example 120.0 becomes the formatter's
                    // distance text, while 5.0 or less shows the "now" text.
                    upperText = if (distance > 5.0) {
                        NavigationUtils.formatDistance(formatter, distance)
                    } else {
                        context.getString(R.string.nav_now)
                    }

                    // At the finish crossing the sign text is left out, so only the distance or
                    // "now" line remains.
                    lowerText = if (isFinish) {
                        null
                    } else {
                        sign?.text
                    }
                }
            }

            color = COLOR_NORMAL
        }

    }

    /**
     * text is the announcement sentence, and duration is how many milliseconds it stays visible
     * from construction.
     */
    inner class CrossingDashboardTexts(
        val crossing: RouteCourse.RouteCrossing,
        val text: String,
        val duration: Long
    ) : DashboardTexts() {

        init {
            // A duration of 0 or less leaves showUntil at -1, so the text has no expiry; the
            // at-crossing announcement relies on this by passing 0.
            if (duration > 0) {
                showUntil = System.currentTimeMillis() + duration
            }
        }

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {
            val selfIndex = crossing.featureIndex
            // Only refresh the text while the next crossing is still our particular crossing
            if (nextCrossing != null && nextCrossing.featureIndex == selfIndex) {
                // Re-renders the announcement with the crossing's current remaining distance, so
                // the distance inside the sentence shrinks as the crossing approaches.
                lowerText = NavigationUtils.formatTextWithDistanceValue(
                    formatter,
                    text,
                    nextCrossing.distance.toDouble()
                )

                upperText = null

                image = null
            }

            color = COLOR_NORMAL
        }

    }

    /**
     * A fixed message set once at construction; update deliberately changes nothing.
     */
    inner class PlainDashboardTexts(val text: String) : DashboardTexts() {

        init {
            upperText = null
            lowerText = text
        }

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {
            // no op
        }

    }

    // endregion

    val formatter: DateFormatHelper = DateFormatHelper.create(context)

    /**
     * One of the STATE_ constants, assigned by calculate through setState while the object is
     * being constructed.
     */
    var id: Int = STATE_NONE

    var dashboardTexts: DashboardTexts? = null

    var text: String? = null

    private fun calculate(routeCourse: RouteCourse) {
        val nextCrossing = routeCourse.nextCrossing(OutputChannel.WATCH)
        val finishCrossing = routeCourse.finishCrossing
        val finished = routeCourse.finishReached

        // Checks run in priority order and the first match returns. Reaching the finish beats
        // every off-route or direction condition.
        if (finished) {
            setState(STATE_FINISHED)
            return
        }

        // define state
        if (!routeCourse.wasEverOnRouteBefore) {
            setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
            return
        }

        // The first match off the route after being on it counts as going off route. It is tested
        // before the 15-second rule, so that transition is reported as going even if
        // offRouteMillis already exceeds 15,000.
        if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute) {
            setState(STATE_GOING_OFF_ROUTE, OffRouteDashboardTexts(STATE_GOING_OFF_ROUTE))
            return
        }

        if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15_000L) {
            setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
            return
        }

        if (routeCourse.wrongDirection) {
            setState(STATE_WRONG_DIRECTION, OffRouteDashboardTexts(STATE_WRONG_DIRECTION))
            return
        }

        // Only the update right after a wrong-direction match reports the corrected direction; on
        // later updates the flow falls through to the crossing or on-route checks.
        if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection) {
            setState(STATE_RIGHT_DIRECTION_AGAIN, NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK))
            return
        }

        // Crossing announcements are made only on route, in the right direction, and for crossings
        // other than the finish crossing; the finish is handled by the on-route texts.
        if (nextCrossing != null
            && routeCourse.onRoute
            && !routeCourse.wrongDirection
            && (finishCrossing == null || nextCrossing.featureIndex != finishCrossing.featureIndex)
        ) {
            // -- At-crossing announcement

            // Check if we have any speech
            val speech = nextCrossing.crossing.announcement.speech
            // The at-crossing check comes first, so when both announcements qualify the
            // at-crossing one wins.
            if (speech != null) {
                // Check if we are at crossing
                if (routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                    // Valid announcement at quite a close distance to the crossing
                    val atCrossingFormatted = buildString {
                        append(speech.atCrossing)
                        // With an after-crossing part the text reads "<atCrossing> <linkage>
                        // <afterCrossing>"; without it, only the at-crossing speech is used.
                        speech.afterCrossing?.let { afterCrossing ->
                            append(" ")
                            append(
                                NavigationUtils.getMetaText(
                                    context,
                                    routeCourse.route,
                                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                                )
                            )
                            append(" ")
                            append(afterCrossing)
                        }
                    }
                    // Shown without a time limit
                    val crossingDashboardTexts = CrossingDashboardTexts(nextCrossing, atCrossingFormatted, 0)
                    setState(STATE_AT_CROSSING, crossingDashboardTexts)
                    return
                }

                // Check if we can make a "before-crossing" announcement, i.e., a speech text, which we
                // deem appropriate to announce before the actual crossing.

                // Get the speech text for the "before-crossing" announcemnt.
                val beforeCrossing = speech.beforeCrossing
                if (beforeCrossing != null && routeCourse.shouldAnnounceBeforeCrossing(nextCrossing)) {
                    // The estimate is reduced by 10 s and then increased by 5 s. For example,
                    // 30,000 ms gives 20,000 + 5,000 = 25,000 ms, while a missing estimate gives 0
                    // + 5,000 = 5,000 ms. An estimate under 5,000 ms gives a non-positive
                    // duration, so CrossingDashboardTexts sets no expiry.
                    val dashboardDuration = routeCourse.approximatedMillisTo(nextCrossing)?.let { it - 10_000 } ?: 0L
                    // Display the announcement text until around 5 seconds before the estimated arrival.
                    // Without an estimated time, we show the announcement for 5 seconds.
                    val dashboardDurationTweak = dashboardDuration + 5_000
                    val crossingDashboardTexts = CrossingDashboardTexts(nextCrossing, beforeCrossing, dashboardDurationTweak)
                    setState(STATE_BEFORE_CROSSING, crossingDashboardTexts)
                    return
                }
            }
        }

        // isFinish compares nullable indices, so it is also true when neither a next crossing nor
        // a finish crossing exists, because null equals null.
        setState(STATE_ON_ROUTE, OnRouteDashboardTexts(
            nextCrossing,
            finishCrossing?.featureIndex == nextCrossing?.featureIndex
        ))
    }

    /**
     * A non-null notification always wins. Otherwise only FINISHED, BACK_ON_ROUTE and NONE get
     * built-in texts, and any other id leaves dashboardTexts as it was.
     */
    private fun setState(id: Int, notification: String? = null) {
        this.id = id

        if (notification != null) {
            dashboardTexts = PlainDashboardTexts(notification)
        } else if (id == STATE_FINISHED) {
            val title = context.getString(R.string.wear_success_title)
            dashboardTexts = PlainDashboardTexts(title)
        } else if (id == STATE_BACK_ON_ROUTE) {
            dashboardTexts = PlainDashboardTexts(context.getString(R.string.backOnTheTrack))
        } else if (id == STATE_NONE) {
            dashboardTexts = PlainDashboardTexts(context.getString(R.string.pleaseWait))
        }
    }

    private fun setState(id: Int, dashboardTexts: DashboardTexts) {
        this.id = id
        this.dashboardTexts = dashboardTexts
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_GOING_OFF_ROUTE = 4
        const val STATE_GONE_OFF_ROUTE = 5
        const val STATE_WRONG_DIRECTION = 6
        const val STATE_RIGHT_DIRECTION_AGAIN = 7
        const val STATE_FINISHED = 8
        const val STATE_ON_ROUTE = 9
        const val STATE_BACK_ON_ROUTE = 10

        const val COLOR_NORMAL = 0
        const val COLOR_WARNING = 1
        const val COLOR_DANGER = 2

        const val STATE_BEFORE_CROSSING = 11

        /**
         * At crossing
         */
        const val STATE_AT_CROSSING = 3

        /**
         * Returns true only when the new id is AT_CROSSING, FINISHED, GONE_OFF_ROUTE or
         * BEFORE_CROSSING and differs from the old one, with null counting as different. For
         * example, ON_ROUTE to AT_CROSSING gives true, AT_CROSSING to AT_CROSSING gives false, and
         * any move to ON_ROUTE gives false.
         */
        fun notificationNeeded(oldStateId: Int?, newStateId: Int): Boolean {
            when (newStateId) {
                STATE_AT_CROSSING -> {
                    if (oldStateId == null || oldStateId != STATE_AT_CROSSING) {
                        return true
                    }
                }
                STATE_FINISHED -> {
                    if (oldStateId == null || oldStateId != STATE_FINISHED) {
                        return true
                    }
                }
                STATE_GONE_OFF_ROUTE -> {
                    if (oldStateId == null || oldStateId != STATE_GONE_OFF_ROUTE) {
                        return true
                    }
                }
                STATE_BEFORE_CROSSING -> {
                    if (oldStateId == null || oldStateId != STATE_BEFORE_CROSSING) {
                        return true
                    }
                }
            }

            return false
        }
    }

    /**
     * This block sits after the property initializers so that calculate's results are not
     * overwritten. If it came earlier, the later initializers would reset id to STATE_NONE and
     * dashboardTexts to null.
     */
    init {
        calculate(routeCourse)
    }

}
