/*
 * Adapts a SubtextDrawableView into a RouteCourseBinder whose bind hands the view's textView, the
 * route course and the formatter to a lambda supplied by the caller. The oa and glideRequests
 * arguments are not passed on.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.widget.TextView
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.trackrecorder.views.SubtextDrawableView

class CallbackCrossingView(
    context: Context,
    subtextResId: Int,
    drawableResId: Int,
    callback: (TextView, RouteCourse, DateFormatHelper) -> Unit
) : SubtextDrawableView(context, subtextResId, drawableResId), RouteCourseBinder {

    private var callback: ((TextView, RouteCourse, DateFormatHelper) -> Unit)? = callback

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        routeCourse: RouteCourse
    ) {
        // The callback is set from the constructor argument, and this class never reassigns it.
        callback?.invoke(textView, routeCourse, formatter)
    }
}
