package com.zendelix.showcase.trackrecorder

import com.zendelix.navigation.RouteCourseManager

/**
 * Hands the map the recording's position source, so that the map follows the recorder.
 */
class TrackingController(val routeCourseManager: RouteCourseManager)
