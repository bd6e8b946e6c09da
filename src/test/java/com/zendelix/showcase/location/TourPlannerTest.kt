/*
 * Drives TourPlannerViewModel the way the planner screen does and checks the tour it builds. This
 * covers routing between tapped points with length and ascent, a straight fallback outside the
 * routable area, and points added or moved while routing runs. It also covers undo and redo with
 * their limit, reversal, reset, inserted and removed waypoints, category changes, saving and
 * syncing, and the address and elevation cache. Every test gets the view model from one
 * ViewModelStore, which is cleared afterwards. planner opens an empty tour and waits for both the
 * tour and the category tree; tap adds a point and waits until routing stops being BUSY.
 */
package com.zendelix.showcase.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.framework.icons.getAddressTitle
import com.zendelix.showcase.location.TourPlannerViewModel.ExitAction
import com.zendelix.showcase.location.TourPlannerViewModel.RoutingError
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.viewmodel.MapViewModel.TrackLoadingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * The planner's engine as the planner screen drives it: points in, the routed tour out.
 */
class TourPlannerTest : PlatformServerTest() {

    // On grid points of the seed data's elevation grid: 574 m, 900 m and 2000 m.
    private val a = ApiLocation(47.25, 11.2)
    private val b = ApiLocation(47.25, 11.4)
    private val c = ApiLocation(47.375, 11.4)
    /**
     * Outside the area the server routes, so the line leading to it falls back to a straight one.
     */
    private val farOff = ApiLocation(48.5, 13.0)

    /**
     * Owns the view models so that each test can clear them, and with them the planner's
     * observers.
     */
    private val store = ViewModelStore()

    @After
    fun closePlanner() = store.clear()

    /**
     * An empty observeForever observer keeps the LiveData active, so the tour keeps updating
     * without a lifecycle owner.
     */
    private fun planner(): Pair<TourPlannerViewModel, LiveData<Tour>> {
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(context))[TourPlannerViewModel::class.java]
        val tour = viewModel.openTour(null, false).apply { observeForever {} }
        awaitMain { tour.value != null && viewModel.tourPlannerCategoryTree.value != null }
        return viewModel to tour
    }

    /** Adds the point as a tap on the map does, and waits for its routing. */
    private fun TourPlannerViewModel.tap(point: ApiLocation) {
        // Waiting after each point keeps routings from overlapping, unlike the bare addLocation
        // calls in the second test.
        addLocation(point)
        awaitIdle()
    }

    /**
     * Any status other than BUSY, null included, counts as idle.
     */
    private fun TourPlannerViewModel.awaitIdle() = awaitMain { statusLiveData.value != TrackLoadingState.BUSY }

    /** The tour's points, without the altitudes the lines may have given them. */
    private val LiveData<Tour>.points get() = value!!.path.segments.map { it.point?.let { p -> ApiLocation(p.latitude, p.longitude) } }

    /**
     * Flattens a segment's main line into one list of coordinates.
     */
    private fun LiveData<Tour>.line(index: Int) = value!!.path.segments[index].main.joinedCoordinates()

    private fun LiveData<Tour>.routedFromPointToPoint() = (0 until points.size - 1).all {
        line(it).size > 10 && line(it).first().distanceTo(points[it]!!) < 10 && line(it).last().distanceTo(points[it + 1]!!) < 10
    }

    @Test
    fun planATourOfRoutedSegmentsWithLengthAndAscentAndAStraightSegmentOffTheRoutableArea() {
        val (planner, tour) = planner()
        val errors = mutableListOf<RoutingError>()
        planner.routingErrorEventLiveData.observeForever { errors.add(it) }

        planner.tap(a)
        planner.tap(b)
        planner.tap(c)

        // After three waited taps, the points are exactly the tapped ones, in tap order.
        assertEquals(listOf(a, b, c), tour.points)
        // Each line is the server's: many positions from point to point, each with its altitude.
        for (index in 0..1) {
            val line = tour.line(index)
            assertTrue(line.size > 10 && line.all { it.hasAltitude() })
            // Only the start's latitude and the end's longitude are compared, each to within a
            // millionth of a degree.
            assertEquals(tour.points[index]!!.latitude, line.first().latitude, 1e-6)
            assertEquals(tour.points[index + 1]!!.longitude, line.last().longitude, 1e-6)
        }
        val metrics = tour.value!!.metrics!!
        // The routed length must match the sum of straight distances to within 50 m.
        assertEquals((a.distanceTo(b) + b.distanceTo(c)).toDouble(), metrics.length.toDouble(), 50.0)
        // The ascent is the climb from 574 m to 900 m plus the climb from 900 m to 2000 m, that is
        // 326 plus 1100, within 2 m.
        assertEquals(326.0 + 1100.0, metrics.elevation!!.ascent.toDouble(), 2.0)
        assertTrue(errors.isEmpty())

        planner.tap(farOff)

        // The error arrives as an event, so the list is polled until it holds one.
        awaitMain { errors.isNotEmpty() }
        assertEquals(listOf(RoutingError.ROUTING_ERROR), errors)
        // Once duplicates are dropped, the third line holds only its two ends, which makes it a
        // straight segment.
        assertEquals(listOf(c, farOff), tour.line(2).distinct().map { ApiLocation(it.latitude, it.longitude) })
    }

    @Test
    fun aPointAddedWhileTheLastIsStillRoutedStaysAndEveryLineIsRoutedAndTheClearedPlannerLetsTheMapsGo() {
        val (planner, tour) = planner()
        planner.tap(a)
        planner.tap(b)
        // The second point comes in before the first one's routing has ended, as a search's
        // suggestion may.
        planner.addLocation(c)
        planner.addLocation(a)
        // The points can be in place while their lines are still being routed, so both conditions
        // are polled together.
        awaitMain { tour.points == listOf(a, b, c, a) && tour.routedFromPointToPoint() }
        // So with a point moved in the list while the move before is still being routed.
        planner.moveSegment(1, 2)
        // moveSegment(1, 2) turns a, b, c, a into a, c, b, a, and moveSegment(0, 1) then gives c,
        // a, b, a.
        planner.moveSegment(0, 1)
        awaitMain { tour.points == listOf(c, a, b, a) && tour.routedFromPointToPoint() }

        // Clearing the store ends the view model, after which the user maps LiveData must have no
        // observers left.
        store.clear()
        assertFalse(UserMapsLiveData[context].hasObservers())
    }

    @Test
    fun shapeTheTourUndoRedoReverseResetInsertRemoveAWaypointAndChangeTheCategory() {
        val (planner, tour) = planner()
        planner.tap(a)
        planner.tap(b)
        planner.tap(c)

        // Undo and redo.
        planner.undo()
        assertEquals(listOf(a, b), tour.points)
        planner.redo()
        assertEquals(listOf(a, b, c), tour.points)

        // Reverse: the points and lines run the other way.
        planner.refreshTour()
        planner.awaitIdle()
        assertEquals(listOf(c, b, a), tour.points)
        assertEquals(c.latitude, tour.line(0).first().latitude, 1e-6)
        assertEquals(b.longitude, tour.line(1).first().longitude, 1e-6)

        // Reset, and undo it.
        planner.clearTour()
        // A reset leaves a tour with no segments at all.
        assertTrue(tour.value!!.path.segments.isEmpty())
        planner.undo()
        assertEquals(listOf(c, b, a), tour.points)

        // Insert a point on the first line, halfway: the line is split there, both parts keep
        // their way.
        val halfway = ApiLocation((b.latitude + c.latitude) / 2, b.longitude)
        // The segment id names the first line; the new point must land within 50 m of the halfway
        // position.
        planner.addWaypoint(tour.value!!.path.segments[0].id, halfway, 50.0)
        assertEquals(4, tour.points.size)
        assertTrue(tour.points[1]!!.distanceTo(halfway) < 50)
        // The second part still ends at b, so the split kept the end of the original line.
        assertEquals(b.latitude, tour.line(1).last().latitude, 1e-6)

        // A waypoint on the inserted point; removing it merges its two lines into one.
        val inserted = tour.value!!.path.segments[1].id
        planner.setWaypoint(inserted, "Rast", WaypointIcon("flag"), null)
        assertEquals(listOf("Rast"), tour.value!!.waypoints.map { it.title })
        // Removing the waypoint also removes the inserted point: the list returns to c, b, a, and
        // the first line ends at b again.
        planner.removeWaypoint(inserted)
        assertTrue(tour.value!!.waypoints.isEmpty())
        assertEquals(listOf(c, b, a), tour.points)
        assertEquals(b.latitude, tour.line(0).last().latitude, 1e-6)

        // At most 25 undo steps are kept.
        repeat(30) { planner.setWaypoint(tour.value!!.path.segments[1].id, "Rast $it", WaypointIcon("flag"), null) }
        // Thirty waypoint changes exceed the limit, so exactly 25 undos are possible, counted
        // until canUndo turns false.
        var undos = 0
        while (planner.canUndo()) {
            planner.undo()
            undos++
        }
        assertEquals(25, undos)
        // Redoing everything restores the latest state before the next step.
        while (planner.canRedo()) planner.redo()

        // A new point while the server is gone: a straight line. The cycling category is stored
        // and routes it anew.
        server.stop()
        planner.tap(ApiLocation(47.25, 11.6))
        // With the server down, the new line has only its two distinct ends.
        assertEquals(2, tour.line(2).distinct().size)
        server.start()
        val cycling = planner.tourPlannerCategoryTree.value!!.findCategory("13")!!
        planner.setRoutingCategory(cycling)
        // The category change routes the line again, so the status is awaited before the checks.
        planner.awaitIdle()
        assertEquals("13", planner.tourPlannerCategory.value!!.id)
        assertEquals("13", tour.value!!.category.id)
        // The chosen category's id is also stored in the planner's shared preferences.
        assertEquals("13", context.getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE).getString("preference_last_category", null))
        assertTrue(tour.line(2).size > 10)
        // The rerouted third segment carries a routing speed of exactly 15.
        assertEquals(15.0, tour.value!!.path.segments[2].meta.routing!!.speed!!, 0.0)
    }

    @Test
    fun saveThePlannedTourLocallyThenOnTheServerAfterASync() {
        logInWithProfile("anna", "anna-pw", "u1")
        val (planner, tour) = planner()
        var exit: ExitAction? = null
        planner.exitActionLiveData.observeForever { exit = it }
        planner.tap(a)
        planner.tap(b)

        // Saving reports its outcome through the exit action LiveData rather than a return value,
        // so the observer is polled.
        planner.saveTour()

        awaitMain { exit != null }
        assertEquals(ExitAction.EDIT_TOUR, exit)
        val tours = RepositoryManager.instance(context).tours
        // Before the sync, the tour exists as a single local document without a backend id.
        val stored = tours.syncEngine.documents().single()
        assertEquals(listOf(a, b), tours.dbJson.fromJson(stored.json, Tour::class.java).path.segments.map { it.point })
        assertEquals(null, stored.backendId)

        var synced = false
        // The callback receives null on success, so synced turns true only when the sync finished
        // without an error.
        RepositoryManager.instance(context).sync(SyncTrigger.USER, Repository.Type.TOURS) { synced = it == null }
        awaitMain { synced }

        // The server is queried directly to confirm that the tour arrived with the same title and
        // points and that the local document now carries the server's id.
        val sync = oax.communityX().synchronization()
        val ids = sync.loadTourIds().sync()!!.data!!.contents.map { it.id }
        val onServer = sync.loadTours(ids).sync()!!.data!!.single()
        assertEquals(tour.value!!.title, onServer.title)
        assertEquals(listOf(a, b), onServer.path.segments.map { it.point })
        assertEquals(ids.single(), tours.syncEngine.documents().single().backendId)
    }

    @Test
    fun theAddressAndElevationOfAPointAreResolvedOnceThenServedFromTheCache() {
        // A new cache, whose geocoder is seeded through reflection before any lookup.
        val cache = AddressElevationCache(context)
        geocoderOf(cache).let { geocoder ->
            shadowOf(geocoder).setFromLocation(listOf(Address(Locale.GERMANY).apply {
                thoroughfare = "Höttinger Au"; locality = "Innsbruck"; featureName = "Höttinger Au"
            }))
        }
        var addressLoads = 0
        var elevationLoads = 0
        cache.onAddressLoaded = { addressLoads++ }
        cache.onElevationLoaded = { elevationLoads++ }

        // The first resolve returns null for both values and loads them in the background,
        // reporting each load through its callback.
        assertEquals(Pair(null, null), cache.resolve(b, oax, withAddress = true, withElevation = true))
        awaitMain { addressLoads == 1 && elevationLoads == 1 }

        // With the server stopped, the next two lookups can only be answered from the cache; both
        // counters staying at 1 shows that nothing was fetched again.
        server.stop()
        repeat(2) {
            val (address, elevation) = cache.resolve(b, oax, withAddress = true, withElevation = true)
            assertEquals("Höttinger Au", address!!.getAddressTitle())
            assertEquals("Innsbruck", address.town)
            assertEquals(900, elevation)
        }
        assertEquals(1, addressLoads)
        assertEquals(1, elevationLoads)
        // c was never resolved, so with the server down its elevation is null and no further load
        // is counted.
        assertNull(cache.resolve(c).second)
        assertFalse(elevationLoads > 1)
    }

    /** The geocoder behind the cache's lookup chain, to seed Robolectric's geocoder with an address. */
    private fun geocoderOf(cache: AddressElevationCache): Geocoder {
        // Reads a private field by name through reflection, and throws if the field is absent or
        // null.
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        // The chain locationService, stages, the first stage's loader, then geocoder follows
        // private fields, so renaming any of them breaks this helper.
        val stages = cache.field("locationService").field("stages") as List<*>
        return stages.first()!!.field("loader").field("geocoder") as Geocoder
    }
}
