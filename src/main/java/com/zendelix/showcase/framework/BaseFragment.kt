package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.Navigator

/**
 * The app's fragment: fills its [FragmentArgument] fields when attached and reaches the
 * activity's navigator.
 */
open class BaseFragment : Fragment() {

    /**
     * A field filled when the fragment is attached, from the activity, the parent fragment or the
     * argument of the field's name, whichever `source` allows and is of the field's type.
     * A required field that nothing provides fails the attach.
     */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class FragmentArgument(val required: Boolean = false, val source: Source = Source.ANY) {
        enum class Source { ANY, ACTIVITY, PARENT_FRAGMENT, ARGUMENTS }
    }

    /**
     * Told when a child fragment closes.
     */
    interface FragmentListener {
        fun onFragmentClosed(fragment: BaseFragment)
    }

    /** Told when back is pressed in a child fragment that leaves closing to its parent. */
    interface IBackPressedListener {
        fun onBackPressed(fragment: BaseFragment)
    }

    /**
     * The view that onCreateView made, kept by the fragments that build it themselves.
     */
    var mBaseView: View? = null

    val navigator: Navigator?
        get() = activity as? Navigator

    /** The activity's navigator, which opens pages on top. */
    val backHandler: Navigator
        get() = requireActivity() as Navigator

    /**
     * The view's lifecycle while there is a view, else the fragment's own.
     */
    val safeViewLifecycleOwner: LifecycleOwner
        get() = viewLifecycleOwnerLiveData.value ?: this

    /**
     * How a fragment opens others: through the activity's navigator, on top of the current
     * module. Transitions of shared elements are not played.
     */
    interface BackHandler {
        fun navigateTo(fragment: Fragment, sharedElements: List<androidx.core.util.Pair<View, String>>?)
        fun push(fragment: Fragment, tag: Any?)

        /** The fragment with the tag is open, shown or on the back stack. */
        fun hasFragment(tag: String): Boolean

        /** Brings the open module with the tag back with the intent's extras; false when none is open. */
        fun openExisting(tag: String, intent: android.content.Intent): Boolean
    }

    val navigationDelegate: BackHandler
        get() = backHandlerOf(activity)

    /**
     * Keeps the view's content clear of the system bars below it.
     */
    fun applyWindowInsets(view: View?) {
        view ?: return
        val bottom = view.paddingBottom
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + bars.bottom)
            insets
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        injectFragmentArguments(this)
    }

    fun showDialog(dialog: DialogFragment, tag: String?) {
        // A fragment that is closing hands the dialog to its parent's manager, so it outlives it.
        if (FragmentUtils.canUse(this)) dialog.show(if (closing) parentFragmentManager else childFragmentManager, tag)
    }

    fun dismissDialog(tag: String) {
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    private var closing = false

    /**
     * Closes this fragment: a child tells its parent listener, a module goes back in the
     * navigator.
     */
    open fun closeFragment() {
        closing = true
        val listener = parentFragment as? FragmentListener
        if (listener != null) listener.onFragmentClosed(this) else navigator?.handleBack()
    }

    /**
     * Back was pressed while this fragment shows; true when it handled it.
     */
    open fun onBackPressed(): Boolean = false

    fun hideKeyboard() {
        val token = view?.windowToken ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
    }

    companion object {

        @JvmStatic
        fun injectFragmentArguments(fragment: Fragment) {
            var type: Class<*>? = fragment.javaClass
            while (type != null && type != Fragment::class.java) {
                for (field in type.declaredFields) {
                    val argument = field.getAnnotation(FragmentArgument::class.java) ?: continue
                    val value = candidates(fragment, argument.source, field.name).firstOrNull { field.type.isInstance(it) }
                    check(value != null || !argument.required) { "Nothing provides ${type.simpleName}.${field.name}" }
                    field.isAccessible = true
                    field.set(fragment, value)
                }
                type = type.superclass
            }
        }

        @Suppress("DEPRECATION")
        private fun candidates(fragment: Fragment, source: FragmentArgument.Source, name: String): List<Any?> =
            when (source) {
                FragmentArgument.Source.ACTIVITY -> listOf(fragment.activity)
                FragmentArgument.Source.PARENT_FRAGMENT -> listOf(fragment.parentFragment)
                FragmentArgument.Source.ARGUMENTS -> listOf(fragment.arguments?.get(name))
                FragmentArgument.Source.ANY -> listOf(fragment.parentFragment, fragment.activity, fragment.arguments?.get(name))
            }
    }
}

/**
 * Opens pages through the activity's navigator, for fragments and dialogs alike.
 */
fun backHandlerOf(activity: androidx.fragment.app.FragmentActivity?): BaseFragment.BackHandler {
    val navigator = activity as? com.zendelix.showcase.framework.navigation.Navigator
    return object : BaseFragment.BackHandler {
        override fun navigateTo(fragment: Fragment, sharedElements: List<androidx.core.util.Pair<View, String>>?) {
            navigator?.open(fragment, null)
        }

        override fun push(fragment: Fragment, tag: Any?) {
            navigator?.open(fragment, tag as? String)
        }

        override fun hasFragment(tag: String) = activity?.supportFragmentManager?.findFragmentByTag(tag) != null

        override fun openExisting(tag: String, intent: android.content.Intent) =
            hasFragment(tag) && navigator?.switchToModule(tag, intent) == true
    }
}
