package com.zendelix.showcase.announcements.cards

import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * A card of the navigation screen, shown anew with each progress along the route.
 */
interface RouteCourseCard {
    fun updateRoute(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, routeCourse: RouteCourse)
}
