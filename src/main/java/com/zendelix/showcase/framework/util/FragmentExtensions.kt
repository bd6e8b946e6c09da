package com.zendelix.showcase.framework.util

import androidx.fragment.app.Fragment

/** The fragment is attached to its activity (between onAttach and onDetach), even while its view is detached. */
val Fragment.isAttached: Boolean
    get() = activity != null
