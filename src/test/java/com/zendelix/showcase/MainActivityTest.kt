package com.zendelix.showcase

import android.view.View
import com.zendelix.alpenverein.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsAndShowsBothContainers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_fragment_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_fragment_container_overlay).visibility)
    }
}
