package com.zendelix.showcase.map

import android.content.Context
import androidx.fragment.app.Fragment

// The map's fragments and their messages, as the modules name them; the map itself comes with
// the map modules.

class MapFragment : Fragment() {

    class MapRequest

    interface MapFragmentListener {
        fun onShowMap()
        fun onHideMap()
    }
}

class MapHostFragment : Fragment()

class MapBoxFragment : Fragment() {
    class MapInteraction
}

class MapConfig {
    companion object {
        @JvmStatic
        fun defaultConfig(context: Context?) = MapConfig()
    }
}
