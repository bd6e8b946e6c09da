package com.zendelix.showcase.map.layers

import com.zendelix.showcase.framework.ModuleFragment

/**
 * The base of a module where the user picks the map's layers, which may hold the Pro upgrade
 * banner (whose impressions count for the map-layer banner). The app has no such module yet.
 */
abstract class MapLayerModule : ModuleFragment()
