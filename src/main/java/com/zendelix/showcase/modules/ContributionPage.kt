/*
 * Lets the user write a question or a review on a content, or edit one they wrote. newInstance
 * puts the comment id, the type name and the related content into the arguments. onCreate opens a
 * CommentsLiveData on that id. onCreateView fills the text field and star bar from it, and on send
 * builds a new comment from the live value, publishes it and saves it, going back from the save
 * callback. The type decides the hint, whether the stars show, the isQuestion flag and whether a
 * rating is set.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.ooieditor.CommentsLiveData

/**
 * Where the user writes a question or a review on a content, or changes one of theirs (by its id):
 * sent, it is kept with the user's comments, which sync with the platform, and the page closes.
 */
class ContributionPage : ModuleFragment() {

    /**
     * Each type carries the toolbar title, which newInstance passes as module_title_id, and the
     * text field's hint; its name is stored in the arguments and read back with valueOf, so the
     * constant names must match what was stored.
     */
    enum class Type(@StringRes val title: Int, @StringRes val hint: Int) {
        QUESTION(R.string.contribution_question_title, R.string.contribution_question_hint),
        /** A comment with the user's rating of the content. */
        REVIEW(R.string.contribution_review_title, R.string.contribution_review_hint)
    }

    private lateinit var comment: CommentsLiveData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment in onCreate rather than per view, so it outlives view
        // recreation; the id comes straight from the arguments and may be null, since newInstance
        // accepts a null id.
        comment = CommentsLiveData(requireActivity().application, requireArguments().getString(ARG_ID), null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contribution_page, container, false)
        setupToolbar(view.findViewById(R.id.toolbar))
        // The !! requires the type argument, which newInstance always sets; valueOf throws for a
        // name that is no Type constant.
        val type = Type.valueOf(requireArguments().getString(ARG_TYPE)!!)
        val text = view.findViewById<EditText>(R.id.contribution_text).apply { setHint(type.hint) }
        // The star bar is hidden for questions, but the observer below still fills its value.
        val stars = view.findViewById<RatingBar>(R.id.contribution_rating).apply { isVisible = type == Type.REVIEW }
        // Fills the fields only while the text is empty, so a later update of the comment does not
        // overwrite what the user typed; a null value leaves the stars at 0.
        comment.observe(viewLifecycleOwner) { if (text.text.isEmpty()) { text.setText(it?.title); stars.rating = it?.rating?.toFloat() ?: 0f } }
        view.findViewById<View>(R.id.contribution_send).setOnClickListener {
            // Sending does nothing until the comment has loaded and the text holds something other
            // than whitespace.
            val current = comment.value ?: return@setOnClickListener
            if (text.text.isBlank()) return@setOnClickListener
            val relatedOoi = BundleUtils.getRelatedOoi(requireArguments(), ARG_RELATED_OOI)
            // The trimmed text becomes the title, and only reviews get the star value as rating,
            // e.g. 3.5 stars become rating 3.5.
            comment.publish(current.newBuilder().title(text.text.toString().trim()).relatedOoi(relatedOoi)
                .set("isQuestion", type == Type.QUESTION).apply { if (type == Type.REVIEW) rating(stars.rating.toDouble()) }.build())
            // publish comes before save so the saved item is the new one; the page closes from the
            // onItemSaved callback.
            comment.save(onItemSaved = { navigator?.handleBack() })
        }
        return view
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TYPE = "contribution_type"
        private const val ARG_RELATED_OOI = "related_ooi"

        @JvmStatic
        fun newInstance(id: String?, type: Type, relatedOoi: RelatedOoi) = ContributionPage().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", type.title)
                putString(ARG_ID, id)
                putString(ARG_TYPE, type.name)
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
            }
        }
    }
}
