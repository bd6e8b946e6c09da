package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment

/**
 * The smallest version of the discover (home) screen, which analytics names: the app has no such
 * screen yet, the bottom bar starts on the map and list.
 */
class DiscoverFragment : ModuleFragment()
