package com.zendelix.sdk;

import com.zendelix.sdk.api.navigation.NavigationConfiguration;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

/**
 * Navigation routes: a line with its crossings to navigate along, made by the server.
 */
public interface NavigationModule {
    /** The timeouts of the navigation requests. */
    NavigationConfiguration getConfiguration();

    void setConfiguration(NavigationConfiguration configuration);

    /** The route to navigate along the content with the id. */
    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(String id, NavigationQuery query);

    /** The route to navigate along the line. */
    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(GeoJson geoJson, NavigationQuery query);
}
