/*
 * Fills a vertical strip of quick facts, badges, seal images and label/value rows for one detailed
 * outdoor object. bind stores the formatters taken from the helper and strips the rows and tags
 * left by the previous call. It then calls apply on the object, which calls back into the matching
 * handle overload. Each overload fills up to three columns of the quick facts view and may add tag
 * cloud badges, seals and info rows. The tag cloud and seals strip are created lazily on first
 * use, kept for later binds and emptied before refilling. Info rows are tracked in a list so the
 * next bind can remove them, and clicks on columns, ratings and badges become actions sent to the
 * listener given to setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.format.DateFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.DateFormatHelper.MinutesFormat as DurationFormatter
import com.zendelix.format.DateFormatHelper.ElevationFormat as ElevationFormatter
import com.zendelix.format.DateFormatHelper.PercentageFormat as PercentFormatter
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.TagItem
import com.zendelix.showcase.content.challenges.ChallengeFormatter
import com.zendelix.showcase.content.verbose.OoiScoreCalculator
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.text.TextBuilder
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Date, year and time
private const val DATE_TIME_FLAGS = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME

// Numeric date with year
private const val NUMERIC_DATE_FLAGS = DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR

/**
 * Starts hidden and stays so until a handle overload with content runs. It is both the action
 * object passed to apply and the module that receives bind and setListener calls.
 */
class OoiQuickFactsAndLabelsView : LinearLayout, OoiDetailedAction, DetailsModule {

    /**
     * Both constructors route to init, so the quick facts child exists whichever one is used.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Created in init and kept for the view's lifetime. Handlers write its columns directly, and
     * several call clear first so that columns from a previous object do not remain.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView
    /**
     * Null until the first handler or badge needs it. ensureTagCloud creates it together with
     * tagCloudDivider, which always takes the same visibility.
     */
    private var tagCloudView: TagCloudView? = null
    private var tagCloudDivider: View? = null
    /**
     * Created by the first addSeals call along with sealsDivider and reused afterwards. Its
     * visibility follows whether any seal image was added.
     */
    private var sealsLayout: LinearLayout? = null
    private var sealsDivider: View? = null

    /**
     * These are copied from the helper on each bind and stay null until the first bind. When one
     * is null, handlers fall back to the hyphen text or an empty string.
     */
    private var distanceFormatter: DistanceFormatter? = null
    private var elevationFormatter: ElevationFormatter? = null
    private var percentFormatter: PercentFormatter? = null
    private var durationFormatter: DurationFormatter? = null
    private var dateFormatter: DateFormatter? = null
    /**
     * Receives every click action raised here. The click handlers read it at tap time, so while it
     * is null, taps do nothing.
     */
    private var actionListener: VerboseActionListener? = null

    /**
     * Lists only the rows and dividers added by addInfoRow, so clearInfoRows can remove them
     * without touching the quick facts view, tag cloud or seals.
     */
    private val addedViews = mutableListOf<View>()

    /**
     * Starts hidden and vertical, adds the quick facts view as the first child, then enlarges the
     * container when text is scaled up. The lookup searches this layout's own hierarchy, which at
     * this point holds only the quick facts view, so it must follow addView. With a font scale of
     * 1.15 the height becomes 77dp in pixels; at 1.0 or below, the height is left as it is.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        visibility = View.GONE
        orientation = VERTICAL

        quickFactsView = ThreeColumnQuickFactsView(context)
        addView(quickFactsView)

        val fontScale = resources.configuration.fontScale
        val container = findViewById<ConstraintLayout>(R.id.content_container)
        val layoutParams = container.layoutParams
        // Taller container when the font is scaled up
        if (fontScale > 1.0f && layoutParams != null) {
            layoutParams.height = DimensionUtils.dpToPx(context, 77f)
        }
    }

    /**
     * Stores the listener used by all click handlers. It may be set before or after bind, since
     * the handlers only read the field when a tap happens.
     */
    override fun setListener(verboseActionListener: VerboseActionListener) {
        this.actionListener = verboseActionListener
    }

    /**
     * Formatters are set before apply because every handler reads them. Clearing also happens
     * before the dispatch, so rows and tags from the last object do not mix with the new ones.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        distanceFormatter = formatter.distanceFormatter()
        elevationFormatter = formatter.elevation()
        percentFormatter = formatter.percentage()
        durationFormatter = formatter.durationFormatter()
        dateFormatter = formatter.dateFormatter()

        // Removes the label/value rows and dividers left by the previous bind. The tag cloud and
        // seals strip are kept and reused; the cloud is emptied here, the strip by its own helper.
        clearInfoRows()
        tagCloudView?.removeAllViews()
        updateTagCloudVisibility()

        // Calls back into this view's handle overload for the object's type.
        detailed.apply(this)

        // Special case for accessibility badge.
        val accessibilityReportIds = OoiScoreCalculator.collectAccessibilityReports(detailed)
        if (accessibilityReportIds.isNotEmpty()) {
            addAccessibilityBadge()
            updateTagCloudVisibility()
        }
    }

    /**
     * Fills two icon columns with distance/duration and ascent/descent, and puts the rating in the
     * third. It then fills the tag cloud and seals, and adds a grooming row when a last grooming
     * value exists.
     */
    override fun handle(tour: Tour) {
        visibility = View.VISIBLE

        // Shown in place of any metric that is missing or that cannot be formatted because its
        // formatter is not set.
        val na = resources.getString(R.string.no_value_hyphen)

        // Distance, duration, ascent and descent

        val actualDistance = tour.metrics?.distance?.track ?: tour.metrics?.length

        // Track distance is preferred over the plain length. With a track value of 12400 and a
        // length of 12000, 12400 is formatted; when both are null, the hyphen is shown.
        val distanceText = actualDistance?.let { distanceFormatter?.formatDistance(it) ?: na } ?: na
        val distanceContentDescription = context.getString(R.string.tacho_total_distance) + " " + distanceText

        val minimalDuration = tour.metrics?.duration?.minimal

        val durationText = minimalDuration?.let { durationFormatter?.format(it)?.format() ?: na } ?: na
        // Unlike the other texts, the spoken duration is null rather than the hyphen when no
        // minimal duration exists. The visible text uses format() while the spoken one uses
        // formatWith(false).
        val durationAccessibilityText = minimalDuration?.let { context.getString(R.string.duration) + " " + durationFormatter?.format(it)?.formatWith(false) }

        val ascentText = tour.metrics?.elevation?.ascent?.let { elevationFormatter?.format(it) ?: na } ?: na
        val ascentContentDescription = context.getString(R.string.ascent) + " " + ascentText

        val descentText = tour.metrics?.elevation?.descent?.let { elevationFormatter?.format(it) ?: na } ?: na
        val descentContentDescription = context.getString(R.string.descent) + " " + descentText

        // Each call passes two entries of icon, text and description to one column.
        quickFactsView.updateWithIcons(ThreeColumnQuickFactsView.Column.FIRST, R.drawable.ic_arrow_left_right_16dp, distanceText, distanceContentDescription,
            false, R.drawable.ic_clock_16dp, durationText, durationAccessibilityText, false)
        quickFactsView.updateWithIcons(ThreeColumnQuickFactsView.Column.SECOND, R.drawable.ic_caret_up, ascentText, ascentContentDescription,
            false, R.drawable.ic_caret_down, descentText, descentContentDescription, false)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, tour.communityInfo)

        // Tag Cloud

        val tagItems = mutableListOf<TagItem>()
        // Tags appear in the order of this list: the snippet item first, then items derived from
        // the tour, then property tags, then cross-country techniques when the winter info has
        // any.
        tagItems.add(TagItem.fromSnippet(tour))
        tagItems.addAll(TagItem.fromTour(tour))
        tagItems.addAll(TagItem.fromTags(tour.properties))

        // Add winter sports properties to tag cloud

        (tour.winterInfo)?.crossCountrySkiingTechniques?.let { tagItems.addAll(TagItem.fromSkiingTechniques(context, it)) }

        // ensureTagCloud empties an existing cloud, so the open state badge is added after it and
        // ends up ahead of the tag items. updateTagCloudVisibility then hides the cloud if nothing
        // was added.
        ensureTagCloud()
        addOpenStateBadge(tour.openState)
        addTagCloudItems(tagItems)
        updateTagCloudVisibility()

        // Seal images go into their own strip, which is emptied and refilled on each call.
        addSeals(tour.seals)

        // Last grooming info row

        tour.winterInfo?.lastGrooming?.takeIf { it.isNotEmpty() }?.let {
            // Runs only for a non-empty grooming string. If parsing yields null, the row is still
            // added, with an empty value.
            val label = resources.getString(R.string.ccsLastGrooming)
            val formattedDate = dateFormatter?.parse(it)

            // Appended as the last children and registered, so the next bind removes it.
            addInfoRow(label, (formattedDate?.format(DATE_TIME_FLAGS) ?: ""))
        }
    }

    /**
     * Shows the same two icon columns as a tour but from the track's metrics, with no rating, tags
     * or seals.
     */
    override fun handle(track: Track) {
        visibility = View.VISIBLE

        val na = resources.getString(R.string.no_value_hyphen)

        // Uses only the metrics length for the distance.
        val distanceText = track.metrics?.length?.let { distanceFormatter?.formatDistance(it) ?: na } ?: na
        val distanceContentDescription = context.getString(R.string.tacho_total_distance) + " " + distanceText

        // Moving time falls back to the minimal duration when no moving time is present.
        val movingDurationValue = track.metrics?.duration?.moving ?: track.metrics?.duration?.minimal

        // The value is divided by 60 before formatting, so 5400 is passed to the duration
        // formatter as 90. The spoken text uses the same division.
        val durationText = movingDurationValue?.let { durationFormatter?.format(it / 60)?.format() ?: na } ?: na
        val durationAccessibilityText = movingDurationValue?.let { context.getString(R.string.duration) + " " + durationFormatter?.format(it / 60)?.formatWith(false) }

        val ascentText = track.metrics?.elevation?.ascent?.let { elevationFormatter?.format(it) ?: na } ?: na
        val ascentContentDescription = context.getString(R.string.ascent) + " " + ascentText

        val descentText = track.metrics?.elevation?.descent?.let { elevationFormatter?.format(it) ?: na } ?: na
        val descentContentDescription = context.getString(R.string.descent) + " " + descentText

        quickFactsView.updateWithIcons(ThreeColumnQuickFactsView.Column.FIRST, R.drawable.ic_arrow_left_right_16dp, distanceText, distanceContentDescription,
            false, R.drawable.ic_clock_16dp, durationText, durationAccessibilityText, false)
        quickFactsView.updateWithIcons(ThreeColumnQuickFactsView.Column.SECOND, R.drawable.ic_caret_up, ascentText, ascentContentDescription,
            false, R.drawable.ic_caret_down, descentText, descentContentDescription, false)

        // The third column is hidden rather than showing a rating.
        quickFactsView.hideThirdColumn()
    }

    /**
     * Clears all columns first, so the second column stays empty and the first holds only a route
     * link, when planning is available.
     */
    override fun handle(poi: Poi) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning

        addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, poi)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, poi.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        // The open state badge goes in before the property tags.
        addOpenStateBadge(poi.openState)
        addTagCloudItems(TagItem.fromTags(poi.properties))
        updateTagCloudVisibility()
    }

    /**
     * Same layout as a point of interest: an optional route link, the rating in the third column,
     * and the open state badge followed by property tags.
     */
    override fun handle(gastronomy: Gastronomy) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning

        addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, gastronomy)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, gastronomy.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        addOpenStateBadge(gastronomy.openState)
        addTagCloudItems(TagItem.fromTags(gastronomy.properties))
        updateTagCloudVisibility()
    }

    /**
     * Also follows the point of interest layout, taking the open state and tags from the webcam.
     */
    override fun handle(webcam: Webcam) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning

        addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, webcam)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, webcam.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        addOpenStateBadge(webcam.openState)
        addTagCloudItems(TagItem.fromTags(webcam.properties))
        updateTagCloudVisibility()
    }

    /**
     * Shows a validity start date, or an inspection date when no start date is set. It also shows
     * the rating, and a notice badge while the condition is valid today.
     */
    override fun handle(condition: Condition) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        val validFrom = condition.validFrom
        if (validFrom != null) {
            // A validFrom that is set but cannot be parsed leaves the first column empty; the
            // inspection date is not tried in that case.
            val relativeDate = dateFormatter?.parse(validFrom)?.format(NUMERIC_DATE_FLAGS)
            if (relativeDate != null) {
                val formattedText = TextBuilder.create(context, R.string.date_from_active).withFirst(relativeDate).build()
                // The built sentence serves as both the visible text and the description.
                quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, formattedText, formattedText, true)
            }
        } else if (condition.dayOfInspection != null) {
            val relativeDate = dateFormatter?.parse(condition.dayOfInspection)?.format(NUMERIC_DATE_FLAGS)
            if (relativeDate != null) {
                val formattedText = TextBuilder.create(context, R.string.inspection_at).withValue(relativeDate).build()
                // Here only the bare date is visible, while the fuller inspection sentence becomes
                // the description.
                quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, relativeDate, formattedText, true)
            }
        }

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, condition.communityInfo)

        // The tag cloud is not touched when the condition is not valid today. Any cloud left from
        // an earlier object was already emptied by bind.
        if (condition.isValidToday) {
            ensureTagCloud()
            addNoticeBadge()
            updateTagCloudVisibility()
        }
    }

    /**
     * Shows the first upcoming date, the rating and registration badges. It gives the container
     * more height than init does when text is scaled.
     */
    override fun handle(event: Event) {
        visibility = View.VISIBLE

        val fontScale = resources.configuration.fontScale
        val container = findViewById<ConstraintLayout>(R.id.content_container)
        val layoutParams = container.layoutParams
        // Taller container when the font is scaled up
        if (fontScale > 1.0f && layoutParams != null) {
            // Uses 92dp here against 77dp in init, so an event shown with a font scale above 1.0
            // gets the taller box.
            layoutParams.height = DimensionUtils.dpToPx(context, 92f)
        }

        quickFactsView.clear()

        // Guards against both a null and an empty list before reading index 0. With no dates, the
        // not-specified text is shown and the last argument is false.
        val hasNextDate = event.nextDates != null && event.nextDates.count() > 0
        val text = if (hasNextDate) event.nextDates[0].text else resources.getString(R.string.notSpecified)
        quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, text, null, hasNextDate)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, event.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        // Registration badges are the only cloud content this handler adds. With null registration
        // info, nothing is added and the next line hides the cloud.
        addRegistrationBadges(event.registrationInfo)
        updateTagCloudVisibility()
    }

    /**
     * Prefers a "from" price in the first column and falls back to the route link only when no
     * price text exists. It also shows the rating, open state, property tags and seals.
     */
    override fun handle(lodging: Lodging) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning / Pricing

        val priceInfo = lodging.priceInfo
        if (priceInfo != null && priceInfo.priceText != null) {
            val formattedText = TextBuilder.create(context, R.string.snippet_from_price).withFirst(priceInfo.priceText).build()
            quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, formattedText)
        } else {
            addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, lodging)
        }

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, lodging.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        addOpenStateBadge(lodging.openState)
        addTagCloudItems(TagItem.fromTags(lodging.properties))
        updateTagCloudVisibility()

        addSeals(lodging.seals)
    }

    /**
     * Picks one of three first-column layouts: a price with a positive duration, the price alone,
     * or the route link when there is no price text.
     */
    override fun handle(offer: Offer) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning / Pricing

        val priceInfo = offer.priceInfo
        if (priceInfo != null && priceInfo.priceText != null) {
            val priceText = TextBuilder.create(context, R.string.snippet_from_price).withFirst(priceInfo.priceText).build()

            // With a duration of 120, the formatted duration becomes the main text and the price
            // becomes its title. A duration of 0 or less shows the price alone.
            if (offer.duration > 0) {
                val durationText = durationFormatter?.format(offer.duration)?.format() ?: ""
                quickFactsView.updateWithTitle(ThreeColumnQuickFactsView.Column.FIRST, durationText, null, false, priceText, null, false)
            } else {
                quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, priceText, null, true)
            }
        } else {
            addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, offer)
        }

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, offer.communityInfo)
    }

    /**
     * Like a point of interest but without an open state badge: a route link, the rating and
     * property tags.
     */
    override fun handle(story: Story) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        // Route planning

        addPlanRow(ThreeColumnQuickFactsView.Column.FIRST, story)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, story.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        addTagCloudItems(TagItem.fromTags(story.properties))
        updateTagCloudVisibility()
    }

    /**
     * Fills one icon column with snow height and lifts, and a titled column with the open
     * percentage and report date. The rating goes in the third column.
     */
    override fun handle(skiResort: SkiResort) {
        visibility = View.VISIBLE

        val snowInfo = skiResort.snowInfo
        // Missing snow info still formats a height of 0 for the visible text, while the
        // description says unknown instead.
        val snowHeight: String? = if (snowInfo != null) {
            elevationFormatter?.formatSnow(snowInfo.snowfallTotalTop)
        } else {
            elevationFormatter?.formatSnow(0)
        }
        val snowHeightText = snowHeight ?: ""

        val snowHeightDescription = (context.getString(R.string.snowHeight_top) + ' ' + if (snowInfo != null) {
            snowHeightText
        } else {
            context.getString(R.string.unknown)
        })

        val liftsInfo = skiResort.liftsInfo
        // Open lifts are shown against the total when one exists. Five open of 12 gives "5/12",
        // five with no total gives "5", and no lift info gives an empty string.
        val liftsOpenedText = liftsInfo?.let { it.open.toString() + (skiResort.liftsInfo?.total?.let { total -> "/$total" } ?: "") } ?: ""
        // The spoken form uses the x-out-of-y sentence only when both the lift info and its total
        // exist; otherwise it says unknown.
        val liftsOpenedDescription = (context.getString(R.string.liftsOpened) + ' ' + if (liftsInfo != null && skiResort.liftsInfo?.total != null) {
            TextBuilder.create(context, R.string.accessibility_x_outof_y)
                .withFirst(skiResort.liftsInfo!!.open.toString())
                .withSecond(skiResort.liftsInfo!!.total.toString())
                .build()
        } else {
            context.getString(R.string.unknown)
        })

        // The percentage value is empty when the formatter or its result is null. The same
        // sentence is used as both text and description.
        val openedPercentValue = TextBuilder.create(context, R.string.snippet_open_percent)
            .withValue(percentFormatter?.format(skiResort.openPercent)?.text() ?: "")
            .build()

        // An empty or null transmission time yields an empty date without any parse attempt.
        val transmissionTime = if (skiResort.transmissionTime?.isNotEmpty() == true) {
            dateFormatter?.parse(skiResort.transmissionTime)?.format(NUMERIC_DATE_FLAGS) ?: ""
        } else {
            ""
        }

        // The description wraps the same numeric date in the last-modified sentence, with an empty
        // value when parsing gives null.
        val lastModifiedValue = TextBuilder.create(context, R.string.last_modified_with_placeholder).withValue(
            dateFormatter?.parse(skiResort.transmissionTime)?.format(NUMERIC_DATE_FLAGS) ?: ""
        ).build()
        quickFactsView.updateWithIcons(ThreeColumnQuickFactsView.Column.FIRST, R.drawable.ic_snowflake, snowHeightText, snowHeightDescription,
            false, R.drawable.ic_chairlift, liftsOpenedText, liftsOpenedDescription, false)
        quickFactsView.updateWithTitle(ThreeColumnQuickFactsView.Column.SECOND, openedPercentValue, openedPercentValue,
            false, transmissionTime, lastModifiedValue, false)

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, skiResort.communityInfo)
    }

    /**
     * Shows a "from" price, taking the premium price text before the plain price info. With
     * neither, the first column stays as clear() left it.
     */
    override fun handle(literature: Literature) {
        visibility = View.VISIBLE

        quickFactsView.clear()

        var priceText =
            if (!literature.meta?.premium?.priceText.isNullOrEmpty()) {
                TextBuilder
                    .create(context, R.string.snippet_from_price)
                    .withFirst(literature.meta.premium.priceText)
                    .build()
            } else if (literature.priceInfo?.priceText != null) {
                TextBuilder
                    .create(context, R.string.snippet_from_price)
                    .withFirst(literature.priceInfo.priceText)
                    .build()
            } else {
                null
            }

        // A null price leaves the first column empty, while the rating still fills the third.
        priceText?.let { quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, it, null, true) }

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, literature.communityInfo)
    }

    /**
     * Shows the last-modified date, the item count and whether the basket is published, one per
     * column.
     */
    override fun handle(basket: Basket) {
        visibility = View.VISIBLE

        // Last modified

        basket.meta?.timestamp?.lastModifiedAt?.let {
            // If parsing fails, the visible date is empty while the description falls back to the
            // unknown text. A null lastModifiedAt skips this column entirely.
            val relativeDate = dateFormatter?.parse(it)?.format(NUMERIC_DATE_FLAGS) ?: ""
            val lastUpdatedText = TextBuilder
                .create(context, R.string.last_modified_with_placeholder)
                .withValue(dateFormatter?.parse(it)?.format(NUMERIC_DATE_FLAGS) ?: context.getString(R.string.unknown))
                .build()

            quickFactsView.update(ThreeColumnQuickFactsView.Column.FIRST, relativeDate, lastUpdatedText)
        }

        // Number of items

        val numberText = TextBuilder.plural(context, R.plurals.entry_quantity, basket.items.count()).build()

        // The count sentence comes from a plural resource, so 1 item and 3 items can use different
        // wording.
        quickFactsView.update(ThreeColumnQuickFactsView.Column.SECOND, numberText)

        // Workflow

        if (basket.meta?.workflow != null && basket.meta?.workflow == Meta.WorkflowState.PUBLISHED) {
            // Only the PUBLISHED workflow counts as public, with the globe icon. A null workflow
            // or any other state shows private, with the lock icon.
            val publicText = context.getString(R.string.content_public)
            quickFactsView.update(ThreeColumnQuickFactsView.Column.THIRD, publicText, null, false, R.drawable.ic_globe_alt_50)
        } else {
            val privateText = context.getString(R.string.content_private)
            quickFactsView.update(ThreeColumnQuickFactsView.Column.THIRD, privateText, null, false, R.drawable.ic_lock_50)
        }
    }

    /**
     * Shows the bed count, altitude and rating, followed by the open state badge, property tags
     * and seals.
     */
    override fun handle(hut: Hut) {
        visibility = View.VISIBLE

        // Sleeping berths

        val sleepingBerthsText = String.format(Locale.getDefault(), "%d", hut.bedCount)
        val sleepingBerthsDescription = resources.getString(R.string.hut_sleepingBerths)
        // The bed count is printed with the default locale, so its digits follow that locale; the
        // berths label becomes its description.
        quickFactsView.setQuickFact(ThreeColumnQuickFactsView.Column.FIRST, sleepingBerthsText, sleepingBerthsDescription)

        // Altitude

        val altitude = hut.point.altitude

        // Only a positive altitude is formatted. An altitude of 1450 gives the formatted
        // elevation, while 0 or below shows the hyphen as text and unknown as the title's
        // description.
        val altitudeText = if (altitude > 0) elevationFormatter?.format(altitude) ?: ""
        else context.getString(R.string.no_value_hyphen)
        val altitudeDescription = context.getString(R.string.altitude)

        val altitudeTitleText = context.getString(R.string.altitude)
        val altitudeTitleDescriptionText = if (altitude > 0) elevationFormatter?.format(altitude) ?: ""
        else context.getString(R.string.unknown)
        quickFactsView.updateWithTitle(
            ThreeColumnQuickFactsView.Column.SECOND,
            altitudeText, altitudeDescription,
            false,
            altitudeTitleText, altitudeTitleDescriptionText,
            false,
            textAlignment = Gravity.CENTER
        )

        addRatingRow(ThreeColumnQuickFactsView.Column.THIRD, hut.communityInfo)

        // Tag Cloud

        ensureTagCloud()
        addOpenStateBadge(hut.openState)
        addTagCloudItems(TagItem.fromTags(hut.properties))
        updateTagCloudVisibility()

        addSeals(hut.seals)
    }

    /**
     * Shows counts of published tours, active authors and published points of interest, each one
     * tappable only when it is above zero.
     */
    override fun handle(organization: Organization) {
        visibility = View.VISIBLE

        // Statistics

        val publishedToursCount: Int
        val authorCount: Int
        val publishedPoisCount: Int
        // Missing statistics are shown as three zeros, which also leaves all three columns without
        // a tap action.
        if (organization.stats == null) {
            publishedToursCount = 0
            authorCount = 0
            publishedPoisCount = 0
        } else {
            publishedToursCount = organization.stats.publishedToursCount
            authorCount = organization.stats.activeAuthorsCount
            publishedPoisCount = organization.stats.publishedPoisCount
        }

        // Published tours

        val publishedToursText = String.format(Locale.getDefault(), "%d", publishedToursCount)
        val publishedToursLabel = context.getString(R.string.tours)
        // A null listener is passed for zero, so a column reading 0 cannot be tapped.
        val publishedToursAction = if (publishedToursCount > 0) View.OnClickListener { onOrganizationToursClick(it) } else null
        quickFactsView.setQuickFact(ThreeColumnQuickFactsView.Column.FIRST, publishedToursText, publishedToursLabel, false, publishedToursAction)

        // Authors count

        val authorCountText = String.format(Locale.getDefault(), "%d", authorCount)
        val authorCountLabel = context.getString(R.string.authors)
        val authorCountAction = if (authorCount > 0) View.OnClickListener { onAuthorsClick(it) } else null
        quickFactsView.setQuickFact(ThreeColumnQuickFactsView.Column.SECOND, authorCountText, authorCountLabel, false, authorCountAction)

        // Published POIs count

        val publishedPoisCountText = String.format(Locale.getDefault(), "%d", publishedPoisCount)
        val publishedPoisCountLabel = context.getString(R.string.sights)
        val publishedPoisCountAction = if (publishedPoisCount > 0) View.OnClickListener { onPoisClick(it) } else null
        quickFactsView.setQuickFact(ThreeColumnQuickFactsView.Column.THIRD, publishedPoisCountText, publishedPoisCountLabel, false, publishedPoisCountAction)
    }

    /**
     * This handler and the two below send a fixed action whichever view was tapped; with no
     * listener set, nothing happens.
     */
    private fun onOrganizationToursClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_ORGANIZATION_TOURS)
    }

    private fun onAuthorsClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_AUTHORS)
    }

    private fun onPoisClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_POIS)
    }

    /**
     * Shows open tasks, last inspection and last modified date as three centered, titled columns.
     * It adds a location number row when one is set.
     */
    override fun handle(facility: Facility) {
        visibility = View.VISIBLE

        // The inspection date is parsed with the shared formatter but printed by
        // java.text.DateFormat in the default locale's medium style, from the parsed time in
        // milliseconds. When the date is missing or cannot be parsed, a dash is shown.
        val inspectionDate = facility.dayOfInspection?.let { dateFormatter?.parse(it) }
        val inspectionDateText: String = if (inspectionDate != null) {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(inspectionDate.timeInMillis()))
        } else {
            context.getString(R.string.text_dash)
        }

        // The last modified date follows the same path: parse, then medium date, with a dash when
        // null.
        val lastModifiedDate = facility.meta?.timestamp?.lastModifiedAt?.let { dateFormatter?.parse(facility.meta.timestamp.lastModifiedAt) }
        val lastModifiedDateText: String = if (lastModifiedDate != null) {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(lastModifiedDate.timeInMillis()))
        } else {
            context.getString(R.string.text_dash)
        }

        // Open tasks

        val openTaskIcon = if (facility.hasOpenTasks()) R.drawable.ic_circle_red else R.drawable.ic_circle_green
        // A red circle with yes means open tasks exist, and a green circle with no means none. The
        // title's description gives the same answer, with the test written the other way round.
        val openTaskText = context.getString(if (facility.hasOpenTasks()) R.string.yes else R.string.no)
        val openTaskDescription = context.getString(R.string.openTasks)
        val openTaskTitle = context.getString(R.string.openTasks)
        val openTaskTitleDescription = context.getString(if (!facility.hasOpenTasks()) R.string.no else R.string.yes)

        // The whole first column opens the task list when tapped, whatever the answer.
        quickFactsView.updateWithIcons(
            ThreeColumnQuickFactsView.Column.FIRST,
            openTaskIcon, openTaskText, openTaskDescription,
            true,
            drawableEnd = null,
            titleText = openTaskTitle,
            titleDescriptionText = openTaskTitleDescription,
            truncateTitleDescriptionMiddle = false,
            verticalLayoutTitleDescriptionRight = true,
            textAlignment = Gravity.CENTER,
            listener = { onTasksClick(it) }
        )

        // Last inspection date

        val lastInspectionText = context.getString(R.string.lastInspection)
        // The texts are used crosswise: the date is the value and the label its description, while
        // the label is the title and the date its description.
        quickFactsView.updateWithTitle(
            ThreeColumnQuickFactsView.Column.SECOND,
            inspectionDateText, lastInspectionText,
            true,
            lastInspectionText, inspectionDateText,
            false,
            true,
            Gravity.CENTER
        )

        // Last modified date

        val lastModifiedDateDescription = context.getString(R.string.last_modified)
        // Built like the inspection column, with the last modified date and its label crossed the
        // same way.
        quickFactsView.updateWithTitle(
            ThreeColumnQuickFactsView.Column.THIRD,
            lastModifiedDateText, lastModifiedDateDescription,
            true,
            lastModifiedDateDescription, lastModifiedDateText,
            false,
            true,
            Gravity.CENTER
        )

        // Location number

        if (!facility.locationNumber.isNullOrEmpty()) {
            // Appended as a tracked info row, so the next bind removes it.
            addInfoRow(resources.getString(R.string.locationNumber), facility.locationNumber)
        }
    }

    private fun onTasksClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_TASKS)
    }

    /**
     * Hides the third column and shows the goal, with the region when there is one, and the
     * period, both centered under titles.
     */
    override fun handle(challenge: Challenge) {
        visibility = View.VISIBLE

        quickFactsView.hideThirdColumn()

        // With a primary region, the goal and the region title fill the what-and-where sentence,
        // and a null title becomes empty. Without a region, the goal text stands alone.
        if (challenge.primaryRegion != null) {
            // Goal and region name
            val mainDescription = TextBuilder.create(context, R.string.whatWhere_title).withFirst(ChallengeFormatter(context).formatGoal(challenge.goal)).withSecond(challenge.primaryRegion.title.orEmpty()).build()
            val mainTitle = context.getString(R.string.challenge)
            quickFactsView.updateWithTitle(ThreeColumnQuickFactsView.Column.FIRST, mainDescription, null, true, mainTitle, null, false, false, Gravity.CENTER)
        } else {
            val mainDescription = ChallengeFormatter(context).formatGoal(challenge.goal)
            val mainTitle = context.getString(R.string.challenge)
            quickFactsView.updateWithTitle(ThreeColumnQuickFactsView.Column.FIRST, mainDescription, null, true, mainTitle, null, false, false, Gravity.CENTER)
        }

        // Time period
        val periodDescription = challenge.durationString
        // durationString is used as given, without the duration formatter.
        val periodTitle = context.getString(R.string.period)
        quickFactsView.updateWithTitle(ThreeColumnQuickFactsView.Column.SECOND, periodDescription, null, true, periodTitle, null, false, false, Gravity.CENTER)
    }

    /**
     * Adds a route planning row if available for the [OoiDetailed].
     */
    private fun addPlanRow(column: ThreeColumnQuickFactsView.Column, `object`: OoiDetailed) {
        // Route planning

        if (VerboseAction.PLAN_A_ROUTE.isAvailable(context, `object`)) {
            // The link is set only when planning is available for this object. Otherwise the
            // column keeps what it held, which is empty for callers that cleared the view first.
            val routePlanningDescription = context.getString(R.string.gettingThere)
            quickFactsView.setLink(column, routePlanningDescription) {
                onGettingThereClick(
                    it
                )
            }
        }
    }

    private fun onGettingThereClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_GETTING_THERE_DIALOG)
    }

    /**
     * Adds a row for rating stars plus the number of [CommunityInfo.ratingCount].
     */
    private fun addRatingRow(column: ThreeColumnQuickFactsView.Column, communityInfo: CommunityInfo?) {
        // Ratings

        val rating = communityInfo?.rating ?: 0.0
        // Null community info shows a rating of 0.0 from 0 ratings. The row and its reviews tap
        // are set in every case.
        val ratingCount = communityInfo?.ratingCount ?: 0
        quickFactsView.setRating(column, rating, ratingCount) { onReviewsClick(it) }
    }

    private fun onReviewsClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_REVIEWS)
    }

    /**
     * Creates the cloud and its divider once, appending them after the existing children, so their
     * position depends on what was added before the first call. Later calls empty the cloud and
     * drop any badge added earlier, which is why callers add badges only after calling it. The
     * cloud wraps at most 3 lines, with 16dp padding on all sides except the right.
     */
    private fun ensureTagCloud() {
        if (tagCloudView == null) {
            tagCloudView = TagCloudView(context)
            addView(tagCloudView)

            val padding = DimensionUtils.dpToPx(context, 16f)
            tagCloudView!!.setMaxLines(3)
            tagCloudView!!.setRowPadding(DimensionUtils.dp(context, 4f))
            tagCloudView!!.setColumnPadding(DimensionUtils.dp(context, 5f))
            tagCloudView!!.setPadding(padding, padding, 0, padding)

            tagCloudDivider = DividerView(context, false, false)
            addView(tagCloudDivider)
        } else {
            tagCloudView!!.removeAllViews()
        }
    }

    private fun updateTagCloudVisibility() {
        // The cloud and divider are shown only when the cloud holds at least one child. If no
        // cloud exists yet, the null-safe calls do nothing.
        val visibility = if (tagCloudView?.childCount != 0) View.VISIBLE else View.GONE
        tagCloudView?.visibility = visibility
        tagCloudDivider?.visibility = visibility
    }

    /**
     * Adds a tappable badge that opens the accessibility report. It creates the cloud only when
     * none exists, so badges already in it are kept.
     */
    private fun addAccessibilityBadge() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)
        propertyView.setColoredLabel(R.string.accessibility, ContextCompat.getColor(propertyView.context, R.color.oa_blue_gray), ContextCompat.getColor(propertyView.context, R.color.oa_white))
        propertyView.setOnClickListener { onAccessibilityClick(it) }

        // -2 is WRAP_CONTENT for both width and height, so each badge takes its own size.
        tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(-2, -2))
    }

    private fun onAccessibilityClick(view: View) {
        actionListener?.onAction(VerboseAction.OPEN_ACCESSIBILITY_REPORT)
    }

    /**
     * A null or UNKNOWN state adds no badge. The UNKNOWN check comes after the cloud is ensured,
     * so the cloud may be created without gaining a child.
     */
    private fun addOpenStateBadge(openState: OpenState?) {
        if (openState == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)

        when (openState) {
            OpenState.OPENED -> propertyView.setLabel(R.string.openedState_opened, ContextCompat.getColor(context, R.color.oa_open_state_opened))

            OpenState.CLOSED -> propertyView.setLabel(R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed))

            OpenState.PARTLY_OPENED -> propertyView.setLabel(R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly))

            OpenState.UNKNOWN -> return

            else -> {
            }
        }

        tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(-2, -2))
    }

    /**
     * Adds the notice badge in the orange color resource, used for conditions that are valid
     * today.
     */
    private fun addNoticeBadge() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)
        propertyView.setLabel(R.string.notice_active, ContextCompat.getColor(context, R.color.oa_orange))

        tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(-2, -2))
    }

    /**
     * An empty list returns before any cloud is created. Items whose toView returns null are
     * skipped one by one.
     */
    private fun addTagCloudItems(items: List<TagItem>) {
        if (items.isEmpty()) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        for (tagItem in items) {
            val view = tagItem.toView(context) ?: continue
            tagCloudView?.addView(view, LinearLayoutCompat.LayoutParams(-2, -2))
        }
    }

    /**
     * Each of the two labels adds its own badge, pre-sale first. Info with neither label adds
     * nothing, though the cloud may have been created.
     */
    private fun addRegistrationBadges(registrationInfo: RegistrationInfo?) {
        if (registrationInfo == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            val propertyView = PropertyView(context)
            propertyView.setColoredLabel(
                R.string.oaevent_preSaleAvailable,
                ContextCompat.getColor(context, R.color.oa_gray_divider),
                ContextCompat.getColor(context, R.color.oa_preregistration_required)
            )

            tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(-2, -2))
        }

        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            val propertyView = PropertyView(context)
            propertyView.setColoredLabel(
                R.string.oaevent_registrationRequired,
                ContextCompat.getColor(context, R.color.oa_gray_divider),
                ContextCompat.getColor(context, R.color.oa_preregistration_required)
            )

            tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(-2, -2))
        }
    }

    /**
     * Builds the seal strip on the first call, appending it and its divider after the existing
     * children, and empties it on later calls. It then adds one image for each tag that yields
     * one, with 5dp start and end padding and a square size taken from the seals_image_size
     * dimension. An empty list, or tags without images, hides both the strip and its divider.
     */
    private fun addSeals(tags: List<Tag>) {
        if (sealsLayout == null) {
            sealsLayout = LinearLayout(context)
            sealsLayout?.orientation = LinearLayout.HORIZONTAL

            val padding = DimensionUtils.dpToPx(sealsLayout!!.context, 8f)
            sealsLayout?.setPadding(padding, padding, padding, padding)

            addView(sealsLayout)

            sealsDivider = DividerView(context, false, false)
            addView(sealsDivider)
        } else {
            sealsLayout!!.removeAllViews()
        }

        for (tag in tags) {
            val view = TagImageFactory.createImageView(context, tag) ?: continue
            val padding = DimensionUtils.dpToPx(context, 5f)
            view.setPaddingRelative(padding, 0, padding, 0)
            val imageSize = resources.getDimensionPixelSize(R.dimen.seals_image_size)
            sealsLayout?.addView(view, LinearLayoutCompat.LayoutParams(imageSize, imageSize))
        }

        sealsLayout?.visibility = if (sealsLayout?.childCount != 0) View.VISIBLE else View.GONE
        sealsDivider?.visibility = if (sealsLayout?.childCount != 0) View.VISIBLE else View.GONE
    }

    /**
     * Appends a full-width label/value row with a divider below it, and lists both in addedViews
     * so clearInfoRows can drop them.
     */
    private fun addInfoRow(description: String, value: String) {
        val row = DeviceUtils.createInfoRow(context, description, value, 0, null)
        addedViews.add(row)
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Divider
        val divider = DividerView(context, false, false)
        addedViews.add(divider)
        addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Removes every tracked view, then empties the list so the same views are not removed twice.
     */
    private fun clearInfoRows() {
        for (view in addedViews) {
            removeView(view)
        }
        addedViews.clear()
    }

    /**
     * This module has nothing to show for these types. The handlers leave the view and its
     * visibility unchanged.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport?) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(user: User) {
    }

}
