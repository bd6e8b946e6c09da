package com.zendelix.showcase.framework.navigation

/**
 * How a module keeps clear of the bottom bar that lies over it.
 */
class NavigationConfig(val applyPadding: Boolean, val bottomPadding: Int)
