package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.viewmodel.OoiAvailabilityViewModel
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.verbose.*
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.views.DetailRowView
import com.zendelix.showcase.framework.ModuleFragment

/**
 * A detail sub-page of a content (details, conditions, statistics, getting there): a scrolling
 * column of rows that the subclass builds from the content.
 *
 * The page that opens it names the content in the "ooi_id" argument and itself as the receiver of
 * the sub-page's actions (see [forContent]). Once the content is loaded, [onOoiLoaded] is told, and
 * the `handle` of its kind, which by default calls [onOoiDetailed].
 */
abstract class BaseDetailsFragment : ModuleFragment(), OoiDetailedAction {

    private var detailed: OoiDetailed? = null
    private var contentLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_details_base, container, false)
        contentLayout = view.findViewById(R.id.details_content)
        setupToolbar(view.findViewById(R.id.toolbar))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val id = arguments?.getString("ooi_id") ?: return
        oa.contents().loadOois(listOf(id), null).async { oois ->
            val ooi = oois?.firstOrNull()
            if (ooi != null && this.view === view) {
                detailed = ooi
                onOoiLoaded(ooi)
                ooi.apply(this)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentLayout = null
    }

    /** The content arrived; then it is handed to the `handle` of its kind. */
    open fun onOoiLoaded(ooi: OoiDetailed) {}

    /** Called by every `handle` that a subclass does not override. */
    open fun onOoiDetailed(detailed: OoiDetailed) {}

    /** What the sub-page loads besides the content. */
    fun viewModel(): OoiAvailabilityViewModel = ViewModelProvider(this).get(OoiAvailabilityViewModel::class.java)

    /** The content once loaded. */
    fun detailed(): OoiDetailed? = detailed

    /** The column the rows go into, while there is a view. */
    fun contentLayout(): LinearLayout? = contentLayout

    fun addContentView(view: View, layoutParams: ViewGroup.LayoutParams) {
        contentLayout?.addView(view, layoutParams)
    }

    fun addContentView(view: View, width: Int, height: Int) {
        addContentView(view, LinearLayout.LayoutParams(width, height))
    }

    /** A thin line across the column. */
    fun addDivider(): View? {
        val divider = View(context ?: return null)
        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_divider))
        addContentView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            marginStart = margin
            marginEnd = margin
        })
        return divider
    }

    /** Empty space between two sections. */
    fun addSectionSpacer() {
        addContentView(View(requireContext()), ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.details_section_spacer))
    }

    fun addTitleById(@StringRes titleRes: Int, showDivider: Boolean = false) = addTitle(getString(titleRes), showDivider)

    /** A bold heading, after a divider when asked for. */
    fun addTitle(title: String, showDivider: Boolean = false) {
        addTextRow(title, "", showDivider)
    }

    /**
     * A titled text (simple HTML allowed), after a divider when asked for; the title resource 0
     * leaves the title out. No row for an empty text.
     */
    fun addTextSection(@StringRes titleRes: Int, text: String?, showDivider: Boolean = false): DetailRowView? =
        if (text.isNullOrEmpty()) null else addTextRow(if (titleRes == 0) "" else getString(titleRes), text, showDivider)

    /** A title over a text, after a divider when asked for; an empty text leaves just the title. */
    fun addTextRow(title: String, text: String, showDivider: Boolean): DetailRowView {
        if (showDivider) addDivider()
        val row = DetailRowView(requireContext(), title, text)
        addContentView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return row
    }

    /** A label and its value on one line, on the background colour if one is given. */
    fun addRow(@StringRes labelRes: Int, value: String, @ColorRes colorRes: Int = 0) {
        val row = LinearLayout(requireContext())
        val horizontal = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val vertical = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        row.setPaddingRelative(horizontal, vertical, horizontal, vertical)
        if (colorRes != 0) row.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes))
        row.addView(TextView(requireContext()).apply { text = getString(labelRes); textSize = 16f },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(requireContext()).apply { text = value; textSize = 16f },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addContentView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** A line of text with an icon in front, such as a label of the content. */
    fun addLabel(@StringRes titleRes: Int, @DrawableRes iconRes: Int) {
        val horizontal = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val vertical = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        addContentView(TextView(requireContext()).apply {
            setText(titleRes)
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = horizontal
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
            setPaddingRelative(horizontal, vertical, horizontal, vertical)
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * A titled value with a copy button, which calls [v]; with [lookup], a button to look the value
     * up as well. Both buttons are children of the row, a [SelectionButton] that holds the value.
     */
    fun addValueRow(title: String, value: String, v: (View) -> Unit, lookup: ((View) -> Unit)? = null) {
        val row = SelectionButton(requireContext())
        row.setTitle(title)
        row.setSubText(value)
        val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        row.setPaddingRelative(padding, 0, 0, 0)
        row.getChildAt(1).layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lookup?.let { row.addView(rowButton(R.string.look_up, it)) }
        row.addView(rowButton(R.string.copy, v))
        addContentView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun rowButton(@StringRes textRes: Int, onClick: (View) -> Unit) = TextView(requireContext()).apply {
        val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        setText(textRes)
        setPaddingRelative(padding, padding, padding, padding)
        setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_blue_gray))
        setOnClickListener(onClick)
    }

    /** The button at the foot of the page, hidden until the subclass shows it; null without a view. */
    fun actionButton(): Button? = view?.findViewById(R.id.details_action_button)

    /** Asks the page that opened this sub-page to carry out the action. */
    fun performAction(action: VerboseAction) {
        val args = arguments ?: return
        if (!args.containsKey(ARG_ACTION_LISTENER)) return
        (parentFragmentManager.getFragment(args, ARG_ACTION_LISTENER) as? VerboseActionListener)?.onAction(action)
    }

    override fun handle(accessibilityReport: AccessibilityReport) = onOoiDetailed(accessibilityReport)

    override fun handle(basket: Basket) = onOoiDetailed(basket)

    override fun handle(challenge: Challenge) = onOoiDetailed(challenge)

    override fun handle(comment: Comment) = onOoiDetailed(comment)

    override fun handle(condition: Condition) = onOoiDetailed(condition)

    override fun handle(customPage: CustomPage) = onOoiDetailed(customPage)

    override fun handle(document: Document) = onOoiDetailed(document)

    override fun handle(event: Event) = onOoiDetailed(event)

    override fun handle(facility: Facility) = onOoiDetailed(facility)

    override fun handle(gastronomy: Gastronomy) = onOoiDetailed(gastronomy)

    override fun handle(guide: Guide) = onOoiDetailed(guide)

    override fun handle(hut: Hut) = onOoiDetailed(hut)

    override fun handle(image: Image) = onOoiDetailed(image)

    override fun handle(knowledgePage: KnowledgePage) = onOoiDetailed(knowledgePage)

    override fun handle(landingPage: LandingPage) = onOoiDetailed(landingPage)

    override fun handle(literature: Literature) = onOoiDetailed(literature)

    override fun handle(lodging: Lodging) = onOoiDetailed(lodging)

    override fun handle(offer: Offer) = onOoiDetailed(offer)

    override fun handle(organization: Organization) = onOoiDetailed(organization)

    override fun handle(poi: Poi) = onOoiDetailed(poi)

    override fun handle(region: Region) = onOoiDetailed(region)

    override fun handle(skiResort: SkiResort) = onOoiDetailed(skiResort)

    override fun handle(story: Story) = onOoiDetailed(story)

    override fun handle(task: Task) = onOoiDetailed(task)

    override fun handle(tour: Tour) = onOoiDetailed(tour)

    override fun handle(track: Track) = onOoiDetailed(track)

    override fun handle(user: User) = onOoiDetailed(user)

    override fun handle(webcam: Webcam) = onOoiDetailed(webcam)

    override fun handle(avalancheReport: AvalancheReport?) {
        avalancheReport?.let { onOoiDetailed(it) }
    }

    /**
     * Names the content and the page that gets this sub-page's actions. The page is kept only when
     * it lives in the activity's fragment manager, where the navigator shows the sub-page.
     */
    fun forContent(id: String, page: Fragment): BaseDetailsFragment {
        arguments = (arguments ?: Bundle()).apply {
            putString("ooi_id", id)
            if (page.parentFragmentManager === page.requireActivity().supportFragmentManager) {
                page.parentFragmentManager.putFragment(this, ARG_ACTION_LISTENER, page)
            }
        }
        return this
    }

    companion object {
        private const val ARG_ACTION_LISTENER = "action_listener"
    }
}
