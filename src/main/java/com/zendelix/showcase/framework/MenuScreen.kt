package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment

/**
 * The smallest version of the menu screen, which analytics names: the app's menu is the main
 * activity's drawer, not a screen of its own yet.
 */
class MenuScreen : Fragment()
