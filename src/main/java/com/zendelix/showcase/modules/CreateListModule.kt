/*
 * Builds, in code, a screen with a toolbar, a name field and a save button that creates a new list
 * (basket) for the user. Save trims the name, ignores an empty one, creates a basket from a fresh
 * item titled with it through the repository and goes back when the asynchronous create calls
 * back. The Factory, exposed as a static field, gives the module its title argument.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * Makes a new list of the user's under the name they give it.
 */
class CreateListModule : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp converted to pixels, used as padding on all four sides of the form.
        val padding = DimensionUtils.dpToPx(context, 16f)
        val toolbar = Toolbar(context)
        val name = EditText(context).apply { setHint(R.string.create_list_name) }
        val save = Button(context).apply { setText(R.string.create_list_save) }
        save.setOnClickListener {
            val title = name.text.toString().trim()
            // A name of only spaces trims to empty and is ignored, e.g. "   " saves nothing.
            if (title.isEmpty()) return@setOnClickListener
            val baskets = RepositoryManager.instance(context).baskets
            // newItem(null) gives a blank basket whose builder only gets the title; the callback
            // goes back without looking at the result of the create.
            baskets.create(baskets.newItem(null).newBuilder().title(title).build()).async { NavigationHelper.navigateBack(this) }
        }
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(name)
                addView(save)
            })
        }
        setupToolbar(toolbar)
        return view
    }

    class Factory {
        /**
         * The title goes under module_title_id, the same key the other modules of this package use
         * for their title.
         */
        fun create() = CreateListModule().apply { arguments = Bundle().apply { putInt("module_title_id", R.string.my_page_create_list) } }
    }

    companion object {
        @JvmField
        val factory = Factory()
    }
}
