package com.zendelix.showcase.framework.dialog

import android.content.Context
import androidx.appcompat.app.AppCompatDialogFragment
import com.zendelix.showcase.framework.BaseFragment

/**
 * The app's dialog fragment: fills its FragmentArgument fields like a BaseFragment.
 */
open class BaseDialogFragment : AppCompatDialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        BaseFragment.injectFragmentArguments(this)
    }
}
