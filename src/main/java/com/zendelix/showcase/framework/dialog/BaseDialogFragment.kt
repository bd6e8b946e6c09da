package com.zendelix.showcase.framework.dialog

import android.content.Context
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.LifecycleOwner
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.Navigator

/**
 * The app's dialog fragment: fills its FragmentArgument fields like a BaseFragment.
 */
open class BaseDialogFragment : AppCompatDialogFragment() {

    /**
     * The view's lifecycle while there is a view, else the fragment's own.
     */
    val safeViewLifecycleOwner: LifecycleOwner
        get() = viewLifecycleOwnerLiveData.value ?: this

    /** The activity's module navigation; null while not attached. */
    val navigator: Navigator?
        get() = activity as? Navigator

    /** Opens pages over the app, as a fragment's navigation delegate does. */
    fun navigationDelegate(): BaseFragment.BackHandler = com.zendelix.showcase.framework.backHandlerOf(activity)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        BaseFragment.injectFragmentArguments(this)
    }
}
