package com.zendelix.showcase.navigation

import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * A navigation dashboard view that shows each new [RouteCourse].
 */
interface RouteCourseBinder {
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, routeCourse: RouteCourse)
}
