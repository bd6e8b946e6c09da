package com.zendelix.showcase.community

import com.zendelix.showcase.framework.BaseFragment

/**
 * The smallest version of the Pro landing slider, which analytics names; it comes with the Pro
 * landing page.
 */
class ProLandingSliderFragment : BaseFragment()
