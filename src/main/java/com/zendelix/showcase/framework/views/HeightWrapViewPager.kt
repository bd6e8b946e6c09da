/*
 * A ViewPager whose height always comes from the screen size, not from its pages.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.zendelix.framework.util.LocationConverter
import kotlin.math.min

class HeightWrapViewPager(context: Context, attributeSet: AttributeSet) : ViewPager(context, attributeSet) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed height: three quarters of the smaller screen dimension
        val screenMetrics = LocationConverter.ScreenMetricsProvider.getScreenMetrics(context)
        val minimalDimension = min(screenMetrics.width, screenMetrics.height)

        // The parent's height spec is ignored. For example, a 1080 by 2340 screen gives 1080 * 3 /
        // 4 = 810, with integer division rounding down.
        super.onMeasure(widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(minimalDimension * 3 / 4, View.MeasureSpec.EXACTLY))
    }
}
