package com.zendelix.showcase.map;

import android.content.Context;

import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.MapConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * How a module's map behaves: its zoom range, its controls and the padding the module's views
 * leave free around it (-1: none set); and the maps as the user may see them, the project's map
 * configuration and the user it is read for.
 */
public class MapConfig {
    private final Builder builder;
    private final User user;
    private final MapConfiguration configuration;

    private MapConfig(Builder builder) {
        this.builder = builder;
        this.user = null;
        this.configuration = null;
    }

    public MapConfig(User user, MapConfiguration configuration) {
        this.builder = new Builder(null);
        this.user = user;
        this.configuration = configuration;
    }

    /**
     * The base maps the user's membership level opens.
     */
    public List<MapConfiguration.BaseMap> getBaseMaps() {
        int level = user != null && user.getMembership() != null ? user.getMembership().getLevel() : -1;
        List<MapConfiguration.BaseMap> baseMaps = new ArrayList<>();
        if (configuration != null && configuration.getBaseMaps() != null) {
            for (MapConfiguration.BaseMap baseMap : configuration.getBaseMaps()) {
                if (baseMap.getMinMembershipLevel() <= level) baseMaps.add(baseMap);
            }
        }
        return baseMaps;
    }

    /**
     * The base map the user chose (by its name in the map preferences), else the first one open
     * to the user; null where there is none.
     */
    public MapConfiguration.BaseMap getMapStyle(Context context) {
        String chosen = com.zendelix.showcase.map.data.MapCacheManager.preferences(context).getString("map_style", null);
        List<MapConfiguration.BaseMap> baseMaps = getBaseMaps();
        for (MapConfiguration.BaseMap baseMap : baseMaps) {
            if (baseMap.getName() != null && baseMap.getName().equals(chosen)) return baseMap;
        }
        return baseMaps.isEmpty() ? null : baseMaps.get(0);
    }

    public Builder toBuilder() {
        return new Builder(builder);
    }

    public int getTopPadding() {
        return builder.topPadding;
    }

    public int getBottomPadding() {
        return builder.bottomPadding;
    }

    public boolean isRotateEnabled() {
        return builder.rotateEnabled;
    }

    public static MapConfig defaultConfig(Context context) {
        return new Builder(null).build();
    }

    public static class Builder {
        private int minZoom = 0;
        private int maxZoom = 22;
        private boolean showUserLocation;
        private boolean showCompass = true;
        private boolean showZoomControls;
        private boolean rotateEnabled = true;
        private int topPadding = -1;
        private int bottomPadding = -1;
        private int startPadding = 0;
        private int controlsMode = 0;
        private int rightPadding = 0;
        private int visibility = android.view.View.VISIBLE;
        private boolean clickable = true;

        private Builder(Builder other) {
            if (other == null) return;
            minZoom = other.minZoom;
            maxZoom = other.maxZoom;
            showUserLocation = other.showUserLocation;
            showCompass = other.showCompass;
            showZoomControls = other.showZoomControls;
            rotateEnabled = other.rotateEnabled;
            topPadding = other.topPadding;
            bottomPadding = other.bottomPadding;
            startPadding = other.startPadding;
            controlsMode = other.controlsMode;
            rightPadding = other.rightPadding;
            visibility = other.visibility;
            clickable = other.clickable;
        }

        public Builder setMinZoom(int minZoom) { this.minZoom = minZoom; return this; }
        public Builder setMaxZoom(int maxZoom) { this.maxZoom = maxZoom; return this; }
        public Builder setShowUserLocation(boolean show) { this.showUserLocation = show; return this; }
        public Builder setShowCompass(boolean show) { this.showCompass = show; return this; }
        public Builder setShowZoomControls(boolean show) { this.showZoomControls = show; return this; }
        public Builder setRotateEnabled(boolean enabled) { this.rotateEnabled = enabled; return this; }
        public Builder setTopPadding(int padding) { this.topPadding = padding; return this; }
        public Builder setBottomPadding(int padding) { this.bottomPadding = padding; return this; }
        public int getTopPadding() { return topPadding; }
        public int getBottomPadding() { return bottomPadding; }
        public Builder setStartPadding(int padding) { this.startPadding = padding; return this; }
        public int paddingStart() { return startPadding; }
        /** The layout of the map's own buttons, as the module numbers it. */
        public Builder setControlsMode(int mode) { this.controlsMode = mode; return this; }
        public int getControlsMode() { return controlsMode; }
        /** Shows or hides the map's own buttons: zoom and compass. */
        public Builder setControlsEnabled(boolean enabled) { this.showZoomControls = enabled; this.showCompass = enabled; return this; }
        /** How far a floating button at the bottom moves up to stay above the padding the module leaves. */
        public int fabTranslationY(android.app.Activity activity) { return bottomPadding > 0 ? -bottomPadding : 0; }

        /** The padding the module's views leave free right of the map. */
        public int getRightPadding() { return rightPadding; }
        /** Whether the module's overlay over the map shows (a View visibility) and takes taps. */
        public Builder setVisibility(int visibility) { this.visibility = visibility; return this; }
        public Builder setClickable(boolean clickable) { this.clickable = clickable; return this; }

        public MapConfig build() {
            return new MapConfig(new Builder(this));
        }
    }
}
