/*
 * Robolectric tests check the audio guides nearby list. Tapping an audio guide's overlay marker on
 * the map opens the list with the tapped guide first, and from there a guide plays through
 * AudioPlayerManager and a row opens its detail page. The second test reaches the list from a
 * detail page's button and finds it empty. The helpers find the nearby fragment among the main
 * page's children and lay its RecyclerView out by hand, because rows are bound only after measure
 * and layout.
 */
package com.zendelix.showcase.content.audioguide

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.zendelix.alpenverein.R
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.audioguide.player.AudioPlayerManager
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.stubs.map.PlainMapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AudioGuidesNearbyTest : PlatformServerTest() {

    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun MainActivity.nearby() = page()?.childFragmentManager?.fragments?.filterIsInstance<AudioGuidesNearbyFragment>()?.firstOrNull()

    /**
     * Measures at 1080 × 20000 px so the list is tall enough for all its rows to be bound. Returns
     * an empty list while the fragment or its view is missing.
     */
    private fun MainActivity.rows(): List<View> = nearby()?.view?.findViewById<RecyclerView>(R.id.snippet_list)?.let { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        (0 until list.childCount).map { list.getChildAt(it) }
    }.orEmpty()

    private fun View.title() = findViewById<TextView>(R.id.snippet_title).text.toString()

    /**
     * Reads which drawable resource the overlay image was created from, so the play and headphones
     * icons can be told apart.
     */
    private fun View.overlayIcon() = shadowOf(findViewById<ImageView>(R.id.image_overlay).drawable).createdFromResId

    private fun MainActivity.click(id: Int) = page()!!.requireView().findViewById<View>(id).performClick()

    @Test
    fun theOverlayOfAnAudioGuideOnTheMapListsTheGuidesNearbyPlaysOneAndOpensItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the tours as markers, so that the audio guides show as the map's overlay alone.
        fun tours() = activity.page()!!.requireView().findViewById<RecyclerView>(R.id.filter_items)?.let { chips ->
            chips.measure(0, 0); chips.layout(0, 0, 5000, 100)
            (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.firstOrNull { it.text.startsWith("Tour (") }
        }
        awaitMain { tours() != null }
        val tourCount = tours()!!.text.filter(Char::isDigit).toString().toInt()
        tours()!!.performClick()
        activity.click(R.id.map_list_switch)
        val map = activity.findViewById<PlainMapView>(R.id.map_view)
        // Waits until the marker count equals the tour count and an overlay marker whose id starts
        // with "9301_" exists.
        awaitMain { map.markers.size == tourCount && map.overlayMarkers.any { it.id.startsWith("9301_") } }
        // The map must be measured and laid out before toScreen can map a marker position to a
        // point inside its 1000 × 1000 px bounds.
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 1000, 1000)
        val point = map.toScreen(map.overlayMarkers.first { it.id.startsWith("9301_") }.position)
        // A down and an up at the same point form a tap on that overlay marker.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0))

        // The area's audio guides, the tapped one first, then by distance.
        awaitMain { activity.rows().size >= 3 }
        assertEquals(listOf("Wiltener Basilika", "Altstadt Innsbruck", "Hungerburg Hörweg"), activity.rows().take(3).map { it.title() })
        assertEquals("Audio guides nearby", activity.page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(R.drawable.ic_media_play_white_16dp, activity.rows()[0].overlayIcon())

        var played: Player? = null
        // The listener keeps the Player passed on each item change, so the queued media URIs can
        // be read afterwards.
        AudioPlayerManager.getInstance(activity).addListener(object : AudioPlayerManager.PlayerListener {
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onPlaybackChanged(isPlaying: Boolean) {}
            override fun onPlayerItemChanged(player: Player?, newItem: OoiDetailed?) { played = player }
        })
        activity.rows()[0].findViewById<View>(R.id.image_overlay).performClick()
        assertEquals("9301", AudioPlayerManager.getInstance(activity).getCurrentItem()?.id)
        // Playing guide 9301 queues its two audio files from the local server, in this order.
        assertEquals(listOf("${server.url}audio/9311.wav", "${server.url}audio/9312.wav"),
            (0 until played!!.mediaItemCount).map { played!!.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        // The playing guide's row switches to the headphones icon, while the other rows keep the
        // play icon.
        assertEquals(R.drawable.ic_headphones_white_16dp, activity.rows()[0].overlayIcon())
        assertEquals(R.drawable.ic_media_play_white_16dp, activity.rows()[2].overlayIcon())

        (activity.rows()[2] as android.view.ViewGroup).getChildAt(0).performClick()
        awaitMain { (activity.page() as? DetailPageFragment)?.ooiDetailed != null }
        assertEquals("Hungerburg Hörweg", activity.page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun aGuideWithNoOtherGuidesNearbyShowsTheEmptyState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = { activity.page()!!.requireView().findViewById<RecyclerView>(R.id.snippet_list) }
        // Same hand layout as rows(), but applied to the list on the current page rather than to
        // the nearby fragment's list.
        fun row(title: String) = list().let { rows ->
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 1080, 20000)
            (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.title() == title }
        }
        awaitMain { row("Englischer Garten") != null }
        row("Englischer Garten")!!.performClick()
        awaitMain { (activity.page() as? DetailPageFragment)?.ooiDetailed != null }
        val buttons = activity.page()!!.requireView().findViewById<android.view.ViewGroup>(R.id.ooi_additional_buttons_view)
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.first { (it as? TextView)?.text == "Audio guides nearby" }.performClick()

        // The empty state appears only after loading finishes with no guides, so the test waits
        // for it before checking that no rows exist.
        awaitMain { activity.nearby()?.view?.findViewById<View>(R.id.empty_state)?.visibility == View.VISIBLE }
        assertEquals(0, activity.rows().size)
        assertEquals("No audio guides nearby", activity.nearby()!!.requireView().findViewById<TextView>(R.id.empty_state_title).text)
    }
}
