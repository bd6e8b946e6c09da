package com.zendelix.showcase.navigation

import android.location.Location
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * A navigated route as the navigation loads it: 500 m north from (47.0, 11.0), a left turn, 500 m
 * west to the finish; a crossing at the start, at the turn and at the finish.
 */
object NavigationRoute {

    const val LAT = 47.0
    const val LON = 11.0
    const val TURN_LAT = 47.0045
    const val FINISH_LON = 10.9934

    fun featureCollection(): GeoJsonFeatureCollection = GeoJsonFeatureCollection(
        ObjectMappers.getSharedValidatingMapper().readTree(
            """
            {"type": "FeatureCollection", "features": [
              {"type": "Feature", "geometry": {"type": "LineString", "coordinates": [[$LON, $LAT], [$LON, $TURN_LAT], [$FINISH_LON, $TURN_LAT]]}, "properties": {}},
              {"type": "Feature", "geometry": {"type": "Point", "coordinates": [$LON, $LAT]}, "properties": {"announcement": {
                "sign": {"code": "straight", "text": "Straight on"},
                "speech": {"atCrossing": "Follow the path north."}}}},
              {"type": "Feature", "geometry": {"type": "Point", "coordinates": [$LON, $TURN_LAT]}, "properties": {"announcement": {
                "sign": {"code": "turn_left", "text": "Turn left"},
                "speech": {"beforeCrossing": "In {distance} turn left.", "atCrossing": "Turn left now", "afterCrossing": "follow the path for 500 m."}}}},
              {"type": "Feature", "geometry": {"type": "Point", "coordinates": [$FINISH_LON, $TURN_LAT]}, "properties": {"announcement": {
                "sign": {"code": "finish", "text": "Finish"},
                "speech": {"atCrossing": "You have reached your destination."}}}}
            ]}
            """
        ) as ObjectNode
    )

    /**
     * A GPS fix at the position, [seconds] into the navigation, heading [bearing] when given.
     */
    fun fix(latitude: Double, longitude: Double, seconds: Int, bearing: Float? = null) = Location("gps").apply {
        this.latitude = latitude
        this.longitude = longitude
        time = 1_000_000L + seconds * 1000L
        if (bearing != null) this.bearing = bearing
    }
}
