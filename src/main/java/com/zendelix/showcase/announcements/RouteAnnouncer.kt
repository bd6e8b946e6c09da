/*
 * Turns navigation state into spoken text-to-speech announcements while a track is being recorded
 * with navigation speech enabled. Each route-course update goes through onRouteCourseUpdated,
 * which re-arms status phrases, speaks at most one status or start message, and then handles the
 * next crossing. Crossing announcements are either spoken at once or posted on the handler with a
 * delay. Three sets shared by these methods record what has already been said, so repeated updates
 * do not repeat speech. A route change clears all of that state, and GPS signal changes are
 * announced separately.
 */
package com.zendelix.showcase.announcements

import android.content.Context
import android.location.Location
import android.os.Handler
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.NavigationUtils.MetaTextKey
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.ActiveRecording
import com.zendelix.text.FormatStyle
import com.zendelix.text.TextBuilder
import kotlin.math.abs
import kotlin.math.max

/**
 * Announces information about the route
 */
class RouteAnnouncer(val context: Context) : DataCollector.DataCollectorListener, RouteCourseManager.Listener {
    
    /**
     * Speech engine owned by this announcer; initializeTts and shutdownTts bracket its use.
     */
    private val tts: TTS = TTS(context)
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the announcer, so
     * delayed crossing announcements run on that thread.
     */
    private val handler: Handler = Handler()
    private val formatter: DateFormatHelper = DateFormatHelper.create(context)
    
    /**
     * Every speaking path checks isRecording here; onRouteCourseUpdated and the GPS callback also
     * check isNavigationTtsEnabled.
     */
    private var trackRecorder: ActiveRecording = ActiveRecording(context)
    
    /**
     * Feature indices of crossings whose at-crossing text was spoken, or was deliberately skipped,
     * for the current route.
     */
    private val announcedCrossings = LinkedHashSet<Int>()
    /**
     * Feature indices of crossings whose before-crossing text was spoken, or deliberately skipped,
     * for the current route.
     */
    private val preAnnouncedCrossings = LinkedHashSet<Int>()
    /**
     * Holds MetaTextKey raw values plus "announcement_start"; a present key blocks that phrase
     * until resetSpokenKeys or onRouteChanged removes it.
     */
    private val spokenKeys = LinkedHashSet<String>()
    
    fun initializeTts() {
        tts.initialize()
    }
    
    fun shutdownTts() {
        tts.shutdown()
        // A null token removes every pending runnable, so a delayed crossing announcement cannot
        // fire after shutdown.
        handler.removeCallbacksAndMessages(/* token = */ null)
    }
    
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // While navigation is disabled, the old spoken and crossing state is kept.
        if (NavigationEnabler.isNavigationEnabled(context).not()) return
        
        // This also clears "announcement_start", so the start message plays again for the new
        // route.
        spokenKeys.clear()
        
        preAnnouncedCrossings.clear()
        announcedCrossings.clear()
        
        handler.removeCallbacksAndMessages(/* token = */ null)
    }
    
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Runs before the recording check, so keys are re-armed even while nothing is spoken.
        resetSpokenKeys(routeCourse)
        
        // Any pending delayed crossing text is dropped on every update and rescheduled below with
        // fresh timing; it only fires if no newer update arrives first.
        handler.removeCallbacksAndMessages(/* token = */ null)
        
        if (trackRecorder.isRecording().not() || trackRecorder.isNavigationTtsEnabled.not()) return
        
        // Evaluated once so the status branches and the crossing logic below work with the same
        // crossing.
        val nextCrossingToAnnounce = routeCourse.nextCrossing(OutputChannel.SPEECH)
        
        when {
            // The first branch handles deviations after the user has once matched the route;
            // before that, only the one-time start message applies.
            routeCourse.wasEverOnRouteBefore -> {
                // Fires on the update where the match has just left the route.
                if (routeCourse.previousMatchWasOnRoute &&
                    !routeCourse.onRoute &&
                    !spokenKeys.contains(MetaTextKey.BESIDE_THE_TRACK.rawValue)
                ) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BESIDE_THE_TRACK))
                    
                    announceDirection(routeCourse)
                    spokenKeys.add(MetaTextKey.BESIDE_THE_TRACK.rawValue)
                } else if (!routeCourse.onRoute &&
                    routeCourse.offRouteMillis > 15000 &&
                    !spokenKeys.contains(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                ) {
                    // Reached when off route for more than 15000 ms, i.e. 15 seconds, and not yet
                    // told.
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.FAR_OFF_THE_TRACK))
                    
                    announceDirection(routeCourse)
                    spokenKeys.add(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                } else if (!routeCourse.previousMatchWasOnRoute && routeCourse.onRoute) {
                    // Rejoining the route: wasOnRoute flips from false to true.
                    if (!spokenKeys.contains(MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                        tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BACK_ON_THE_TRACK))
                        spokenKeys.add(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    }
                    
                    // The crossing is marked as both announced and pre-announced without speaking
                    // it, so the user is not told about a crossing they may be standing at. The
                    // return then skips crossing handling for this update.
                    if (null != nextCrossingToAnnounce && routeCourse.shouldAnnounceAtCrossing(nextCrossingToAnnounce)) {
                        announcedCrossings.add(nextCrossingToAnnounce.featureIndex)
                        preAnnouncedCrossings.add(nextCrossingToAnnounce.featureIndex)
                    }
                    
                    return
                } else if (routeCourse.wrongDirection &&
                    !spokenKeys.contains(MetaTextKey.WRONG_DIRECTION.rawValue)
                ) {
                    // Returning skips crossing announcements while heading the wrong way.
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.WRONG_DIRECTION))
                    spokenKeys.add(MetaTextKey.WRONG_DIRECTION.rawValue)
                    return
                } else if (routeCourse.previousMatchWasWrongDirection &&
                    !routeCourse.wrongDirection &&
                    !spokenKeys.contains(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                ) {
                    // Turned back from the wrong direction while the earlier branches did not
                    // apply.
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BACK_ON_THE_TRACK))
                    spokenKeys.add(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    return
                }
            }
            // Runs once, before the user has ever been on the route.
            !spokenKeys.contains("announcement_start") -> {
                tts.speak(R.string.navigation_lets_go)
                
                val startAnnouncementCrossing = routeCourse.startCrossing
                if (startAnnouncementCrossing != null) {
                    // Off route, the distance to the route is added: a crossing 60 m along plus 30
                    // m off route gives 90 m, which is within 100 m, so its at-crossing text is
                    // spoken.
                    var startDistance = startAnnouncementCrossing.distance
                    if (!routeCourse.onRoute) {
                        startDistance += routeCourse.locationMatch.distanceToRoute
                    }
                    
                    val speech = startAnnouncementCrossing.crossing.announcement.speech
                    
                    if (startDistance <= 100.0f &&
                        speech?.atCrossing != null
                    ) {
                        val startAtCrossing = speech.atCrossing
                        tts.speak(startAtCrossing)
                        
                        val afterCrossing = speech.afterCrossing
                        if (afterCrossing != null) {
                            tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.CLAUSE_LINKAGE))
                            tts.speak(afterCrossing)
                        }
                    } else if (!routeCourse.onRoute) {
                        // When off route, startDistance minus distanceToRoute is the crossing's
                        // own distance. For example, crossing 40 m and 80 m off gives 120 m, which
                        // is spoken as the start distance. Crossing 150 m and 20 m off falls to
                        // the else branch, which speaks the 20 m to the route.
                        if (abs(startDistance - routeCourse.locationMatch.distanceToRoute) < 100) {
                            val formattedStartDistance =
                                NavigationUtils.formatDistance(
                                    formatter, startDistance,
                                    50.0
                                )
                            
                            val directionToRoute = routeCourse.directionToRoute
                            val offRouteAnnouncement =
                                if (directionToRoute != null) {
                                    TextBuilder.create(context, R.string.navigation_start_announcement_with_compass_direction)
                                        .withDistance(formattedStartDistance)
                                        .withDirection(
                                            formatter.compass().bearing(directionToRoute).format(FormatStyle.ACCESSIBILITY_LABEL)
                                        )
                                        .build()
                                } else {
                                    TextBuilder.create(context, R.string.navigation_start_announcement)
                                        .withDistance(formattedStartDistance)
                                        .build()
                                }
                            
                            tts.speak(offRouteAnnouncement)
                        } else {
                            val formattedDistanceToRoute =
                                NavigationUtils.formatDistance(
                                    formatter, routeCourse.locationMatch.distanceToRoute,
                                    50.0
                                )
                            
                            val directionToRoute = routeCourse.directionToRoute
                            val offRouteAnnouncement =
                                if (directionToRoute != null) {
                                    TextBuilder.create(context, R.string.navigation_off_route_announcement_with_compass_direction)
                                        .withDistance(formattedDistanceToRoute)
                                        .withDirection(
                                            formatter.compass().bearing(directionToRoute).format(FormatStyle.ACCESSIBILITY_LABEL)
                                        )
                                        .build()
                                } else {
                                    TextBuilder.create(context, R.string.navigation_off_route_announcement)
                                        .withDistance(formattedDistanceToRoute)
                                        .build()
                                }
                            
                            tts.speak(offRouteAnnouncement)
                        }
                    }
                    
                    // The start crossing is marked even when nothing about it was spoken (on route
                    // but farther than 100 m), so it is never announced again.
                    preAnnouncedCrossings.add(startAnnouncementCrossing.featureIndex)
                    announcedCrossings.add(startAnnouncementCrossing.featureIndex)
                }
                
                // Set even if the route has no start crossing.
                spokenKeys.add("announcement_start")
            }
        }
        
        // Make sure that later announcements are only used when we are on the route
        if (!routeCourse.onRoute || routeCourse.wrongDirection) return
        
        // Without a next crossing or speech data there is nothing further to say.
        val crossingToAnnounce = nextCrossingToAnnounce?.crossing ?: return
        
        val speech = crossingToAnnounce.announcement?.speech ?: return
        
        if (!announcedCrossings.contains(nextCrossingToAnnounce.featureIndex)) {
            // Under 10 s away, the at-crossing text is posted 3500 ms early: 8000 ms gives a 4500
            // ms delay, and 2000 ms clamps to 0. The crossing is only marked when the runnable
            // runs.
            val millisToCrossing = routeCourse.approximatedMillisTo(nextCrossingToAnnounce)
            
            if (millisToCrossing != null && millisToCrossing < 10000) {
                handler.postDelayed(
                    Runnable {
                        announceCrossing(nextCrossingToAnnounce, routeCourse)
                    },
                    max(0, millisToCrossing - 3500)
                )
            } else if (routeCourse.shouldAnnounceAtCrossing(nextCrossingToAnnounce)) {
                // Otherwise the crossing is spoken now, but only once the route course deems it
                // close enough.
                announceCrossing(nextCrossingToAnnounce, routeCourse)
            }
        }
        
        // Independent of the at-crossing step, so both texts can be spoken in the same update.
        if (!preAnnouncedCrossings.contains(nextCrossingToAnnounce.featureIndex) &&
            routeCourse.shouldAnnounceBeforeCrossing(nextCrossingToAnnounce)
        ) {
            if (speech.beforeCrossing != null) {
                val beforeCrossing = speech.beforeCrossing
                // The distance is inserted into the text; a null result leaves the crossing
                // unmarked, so it is retried on the next update.
                val formattedBeforeCrossing =
                    NavigationUtils.formatTextWithDistanceValue(formatter, beforeCrossing, nextCrossingToAnnounce.distance.toDouble())
                
                if (formattedBeforeCrossing != null) {
                    tts.speak(formattedBeforeCrossing)
                    
                    preAnnouncedCrossings.add(nextCrossingToAnnounce.featureIndex)
                }
            }
        }
    }
    
    private fun announceCrossing(crossing: RouteCourse.RouteCrossing, course: RouteCourse) {
        // Checked again because this can run from a delayed runnable after recording has stopped.
        if (!trackRecorder.isRecording()) return
        
        // Marked before the speech null check, so a crossing without speech is not retried on
        // later updates.
        announcedCrossings.add(crossing.featureIndex)
        
        val speech = crossing.crossing.announcement.speech
        if (speech == null) return
        
        val atCrossing = speech.atCrossing
        tts.speak(atCrossing)
        
        val afterCrossing = speech.afterCrossing
        
        if (afterCrossing != null) {
            tts.speak(NavigationUtils.getMetaText(context, course.route, MetaTextKey.CLAUSE_LINKAGE))
            tts.speak(afterCrossing)
        }
    }
    
    private fun announceDirection(course: RouteCourse) {
        if (!trackRecorder.isRecording()) return
        
        // A direction hint needs the user to be off route and the raw fix to carry a heading.
        if (course.onRoute || !course.locationMatch.rawLocation.hasBearing()) return
        
        val directionToRoute = course.directionToRoute ?: return
        val trueNorthBearing = course.locationMatch.rawLocation.getTrueNorthBearing()
        
        val distance = course.locationMatch.distanceToRoute.toDouble()
        
        // Bearing to the route relative to the user's true-north heading, e.g. route at 90 degrees
        // while heading 30 gives 60 degrees, which selects the direction phrase key.
        val directionKey = NavigationUtils.getMetaTextKeyFromAngle(directionToRoute - trueNorthBearing)
        
        val directionText = NavigationUtils.getMetaText(context, course.route, directionKey)
        
        // The off-route distance is inserted into the phrase; nothing is spoken if formatting
        // yields null.
        val formattedDirectionText = NavigationUtils.formatTextWithDistanceValue(formatter, directionText, distance)
        
        if (formattedDirectionText != null) {
            tts.speak(formattedDirectionText)
        }
        
    }
    
    /**
     * Re-arms phrases whose opposite state now holds, e.g. heading the wrong way allows
     * back-on-track to be spoken again later.
     */
    private fun resetSpokenKeys(course: RouteCourse) {
        if (course.wrongDirection) {
            spokenKeys.remove(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            spokenKeys.remove(MetaTextKey.WRONG_DIRECTION.rawValue)
        }
        
        if (course.onRoute) {
            spokenKeys.remove(MetaTextKey.BESIDE_THE_TRACK.rawValue)
            spokenKeys.remove(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            // Being off route re-arms back-on-track for the next rejoin.
            spokenKeys.remove(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }
    
    /**
     * No low-speed handling; the remaining DataCollector callbacks are empty too.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }
    
    override fun onLocationsUpdated(locations: List<Location>) {}
    
    override fun onDataUpdated(data: DataCollectorBundle) {}
    
    override fun onStateChanged(previous: DataCollector.DataCollectorStatus, current: DataCollector.DataCollectorStatus) {}
    
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        if (trackRecorder.isRecording() && trackRecorder.isNavigationTtsEnabled) {
            // A signal that is present counts as available. A missing signal is reported as lost
            // while GPS is enabled, and as deactivated otherwise.
            if (!gpsSignalMissing) {
                tts.speak(R.string.tracking_gps_available)
            } else if (gpsEnabled) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }
    
    companion object
}
