/*
 * Reads the image from the arguments, fills the licence and author fields from its metadata, and
 * on save builds a new image whose meta carries a new licence map and an updated author object.
 * Only then does it call the listener and close. The author field falls back to the user name
 * stored by newInstance when the image names no author. The listener field is marked as a fragment
 * argument, and newInstance does not put it in the bundle.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.icons.safeBuilder

/**
 * Edits the licence of an image ("CC BY", …) and its author's name; saving hands the changed image
 * to the [EditLicenseListener] and closes.
 */
class EditLicenseFragment : ModuleFragment() {

    interface EditLicenseListener {
        fun onImageChanged(image: Image)
    }

    @BaseFragment.FragmentArgument
    private var listener: EditLicenseListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_edit_license, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        // Without an image in the arguments the screen shows only its layout and toolbar: the
        // fields stay empty and the save button gets no click listener.
        val image = BundleUtils.getImage(arguments, IMAGE) ?: return view
        val license = view.findViewById<EditText>(R.id.edit_text_license)
        val author = view.findViewById<EditText>(R.id.edit_text_author)
        view.findViewById<TextView>(R.id.text_title).text = image.title
        license.setText(image.meta?.license?.short)
        // The image's own author name wins; the user's title stored by newInstance fills in only
        // when the image has none, and may itself be null.
        author.setText(image.meta?.author?.name ?: arguments?.getString(USER_NAME))
        view.findViewById<Button>(R.id.button_save).setOnClickListener {
            // The licence is replaced by a map holding only "short". The author's existing JSON is
            // deep-copied, or an empty object is used, and only its "name" is set, so the author's
            // other fields carry over.
            val meta = image.meta.safeBuilder()
                .set("license", mapOf("short" to license.text.toString()))
                .set("author", (image.meta?.author?.json?.deepCopy() ?: com.zendelix.sdk.objects.JsonObject.emptyJson()).put("name", author.text.toString()))
                .build()
            // The listener gets a new image built from the old one with the new meta; with no
            // listener set the edit is dropped, yet the screen still closes.
            listener?.onImageChanged(image.newBuilder().meta(meta).build())
            closeFragment()
        }
        return view
    }

    companion object {
        private const val IMAGE = "image"
        private const val USER_NAME = "user_name"

        @JvmStatic
        fun newInstance(user: User?, title: String, image: Image): BaseFragment = EditLicenseFragment().apply {
            arguments = BundleUtils.put(Bundle(), IMAGE, image).apply {
                putString("module_title", title)
                putString(USER_NAME, user?.title)
            }
        }
    }
}
