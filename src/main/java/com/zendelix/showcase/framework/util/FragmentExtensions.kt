package com.zendelix.showcase.framework.util

import androidx.fragment.app.Fragment

/** The fragment is added and not detached, so its views and child fragments may be used. */
val Fragment.isAttached: Boolean
    get() = isAdded && !isDetached
