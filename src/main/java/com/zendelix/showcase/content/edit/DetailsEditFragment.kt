/*
 * Builds a tour details form entirely in code inside a ScrollView: a rating bar per RatingType, a
 * checkbox per month, a TagSelection when the tour has properties, and checkboxes for the
 * cross-country techniques. newInstance copies the tour's values into the arguments, and
 * onCreateView reads them back from there. Each user change is written into that same Bundle first
 * and then reported to the listener. Ratings and tags report the single change; season and winter
 * info report a whole new object built from all current values.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TagSelection
import java.text.DateFormatSymbols

/**
 * Edits a tour's details: its four ratings, the months of its season, its tags and its
 * cross-country skiing techniques. Each change goes to the listener at once.
 */
class DetailsEditFragment : ModuleFragment() {

    interface DetailsListener {
        fun onRatingChanged(key: RatingType, rating: Int)
        fun setSeason(season: Season)
        fun onTagToggled(tagItem: TagSelection.TagItem?, checked: Boolean)
        fun setWinterInfo(winterInfo: WinterInfo)
    }

    enum class RatingType(val titleRes: Int) {
        EXPERIENCE(R.string.experience), LANDSCAPE(R.string.landscape), STAMINA(R.string.stamina), TECHNIQUE(R.string.technique)
    }

    @BaseFragment.FragmentArgument
    private var listener: DetailsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Without arguments the edits go into a throwaway Bundle and are not kept across
        // recreation.
        val args = arguments ?: Bundle()
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = Toolbar(context)
        content.addView(toolbar)
        setupToolbar(toolbar)

        // The values shown are kept in the arguments, so a recreated fragment shows the edits.
        RatingType.values().forEach { type ->
            content.addView(header(context.getString(type.titleRes)))
            content.addView(RatingBar(context).apply {
                // Six stars with a step of 1 allow only whole ratings; a missing key reads as 0,
                // which shows no stars.
                numStars = 6
                stepSize = 1f
                rating = args.getInt(type.name).toFloat()
                // Only user changes are stored and reported; a rating set from code is ignored
                // here.
                setOnRatingBarChangeListener { _, value, fromUser ->
                    if (fromUser) {
                        args.putInt(type.name, value.toInt())
                        listener?.onRatingChanged(type, value.toInt())
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        content.addView(header(getString(R.string.edit_details_season)))
        // Without a stored season, every month starts unchecked.
        val months = args.getBooleanArray(ARG_SEASON) ?: BooleanArray(12)
        // These are the month names of the default locale, where index 0 is January; checkbox i
        // takes name i and stores its state in slot i of the array.
        val monthNames = DateFormatSymbols.getInstance().months
        Season.MONTHS.indices.forEach { index ->
            content.addView(CheckBox(context).apply {
                text = monthNames[index]
                isChecked = months[index]
                setOnCheckedChangeListener { _, checked ->
                    months[index] = checked
                    args.putBooleanArray(ARG_SEASON, months)
                    // Each toggle sends a Season holding every month key with its current flag.
                    // Checking only March, for example, gives a true third key and false for all
                    // the others.
                    listener?.setSeason(Season(JsonObject.emptyJson().apply {
                        Season.MONTHS.forEachIndexed { i, month -> put(month, months[i]) }
                    }))
                }
            })
        }

        val names = args.getStringArrayList(ARG_TAG_NAMES).orEmpty()
        // Names and titles are parallel lists matched by index; a missing title becomes null
        // through getOrNull.
        val titles = args.getStringArrayList(ARG_TAG_TITLES).orEmpty()
        if (names.isNotEmpty()) {
            content.addView(header(getString(R.string.edit_details_tags)))
            // With no stored selection, every tag starts checked, because the list is a copy of
            // all the names.
            val checked = args.getStringArrayList(ARG_TAGS_CHECKED) ?: ArrayList(names)
            content.addView(TagSelection(context).apply {
                setTags(names.indices.map { TagSelection.TagItem(names[it], titles.getOrNull(it)) }, checked.toSet()) { tag, isChecked ->
                    if (isChecked) checked.add(tag.name) else checked.remove(tag.name)
                    // The same mutable list is stored on each toggle, so a recreated view restores
                    // the current selection.
                    args.putStringArrayList(ARG_TAGS_CHECKED, checked)
                    listener?.onTagToggled(tag, isChecked)
                }
            })
        }

        content.addView(header(getString(R.string.edit_details_winter)))
        val techniques = args.getStringArrayList(ARG_TECHNIQUES) ?: ArrayList()
        // Each map entry is a technique key stored in WinterInfo, paired with the title of its
        // checkbox.
        mapOf("classic" to com.zendelix.navigation.R.string.ccs_classic, "skating" to com.zendelix.navigation.R.string.ccs_skating)
            .forEach { (technique, title) ->
                content.addView(CheckBox(context).apply {
                    setText(title)
                    isChecked = technique in techniques
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) techniques.add(technique) else techniques.remove(technique)
                        args.putStringArrayList(ARG_TECHNIQUES, techniques)
                        // Each toggle sends the full technique list in the order the techniques
                        // were checked, for example ["skating", "classic"].
                        listener?.setWinterInfo(WinterInfo(JsonObject.emptyJson().apply {
                            putArray("crossCountrySkiingTechniques").apply { techniques.forEach { add(it) } }
                        }))
                    }
                })
            }

        val root = ScrollView(context).apply { addView(content) }
        // A clickable, opaque white root takes the touches and covers the drawing of whatever lies
        // beneath this fragment.
        root.isClickable = true
        root.setBackgroundColor(0xFFFFFFFF.toInt())
        markAttached(root)
        return root.also { mBaseView = it }
    }

    private fun header(text: String) = TextView(requireContext()).apply {
        this.text = text
        // The 16dp top padding is converted to pixels using the screen density.
        setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 0)
    }

    companion object {
        private const val ARG_SEASON = "season"
        private const val ARG_TAG_NAMES = "tag_names"
        private const val ARG_TAG_TITLES = "tag_titles"
        private const val ARG_TAGS_CHECKED = "tags_checked"
        private const val ARG_TECHNIQUES = "techniques"

        @JvmStatic
        fun newInstance(tour: Tour): DetailsEditFragment = DetailsEditFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.details)
                // A tour without ratingInfo stores no rating keys, so every bar starts at 0.
                tour.ratingInfo?.let { info ->
                    putInt(RatingType.EXPERIENCE.name, info.experience)
                    putInt(RatingType.LANDSCAPE.name, info.landscape)
                    putInt(RatingType.STAMINA.name, info.stamina)
                    putInt(RatingType.TECHNIQUE.name, info.technique)
                }
                tour.season?.let { putBooleanArray(ARG_SEASON, it.months.toBooleanArray()) }
                putStringArrayList(ARG_TAG_NAMES, ArrayList(tour.properties.map { it.name }))
                putStringArrayList(ARG_TAG_TITLES, ArrayList(tour.properties.map { it.title }))
                // A tour without winterInfo starts with no technique checked.
                putStringArrayList(ARG_TECHNIQUES, ArrayList(tour.winterInfo?.crossCountrySkiingTechniques.orEmpty()))
            }
        }
    }
}
