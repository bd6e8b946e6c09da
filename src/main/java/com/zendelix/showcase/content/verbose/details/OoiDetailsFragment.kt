/*
 * Fills a details screen for outdoor records by appending rows, sections, tag clouds and buttons
 * to the content layout inherited from BaseDetailsFragment. Each overridden handle method takes
 * one record kind (tour, ski resort, POI, gastronomy, hut, event, lodging, offer or challenge) and
 * calls the private builders in a fixed sequence, so the call order is the on-screen order. The
 * builders here only append through addContentView, so a helper such as createTagCloud places its
 * view at the moment it is called, and callers fill it afterwards. Huts also observe availability
 * data and render rows when it arrives, and challenges can end with a sign-up button gated by the
 * user's membership. The companion object creates instances and decides whether a record's details
 * are accessible.
 */
package com.zendelix.showcase.content.verbose.details

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpenverein.R as AppR
import com.zendelix.format.DateFormatHelper
import com.zendelix.format.DateFormatter
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.FamilyInfo
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.ProtectionInfo
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.TagItem
import com.zendelix.showcase.content.verbose.OoiScoreCalculator
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.DetailRowView
import com.zendelix.showcase.content.verbose.views.OoiDetailedBookingButtonView
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.content.verbose.views.TagImageFactory
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.text.TextBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

class OoiDetailsFragment : BaseDetailsFragment() {
    /**
     * Set in onCreate and read by addAvailabilityRow to format each availability date; reading it
     * before onCreate has run throws, because it is lateinit.
     */
    lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built once per fragment instance from the current context; the handle methods create
        // their own formatters from a new DateFormatHelper instead of reusing this one.
        dateFormatter = DateFormatHelper.create(requireContext()).dateFormatter()
    }

    /**
     * Add details for a [Tour] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(tour: Tour) {
        // Distance, elevation and duration formatters are created once per call and reused for
        // every metric row and mountaineering row below.
        val dateFormatHelper = DateFormatHelper.create(oa.context)
        val distanceFormatter = dateFormatHelper.distanceFormatter()
        val elevationFormatter = dateFormatHelper.elevation()
        val durationFormatter = dateFormatHelper.durationFormatter()

        // The whole metrics block, including its closing divider, is skipped when metrics is null;
        // the duration rows and the four elevation rows are each skipped on their own when their
        // part is null.
        tour.metrics?.let { metrics ->
            addInfoRowById(R.string.tacho_total_distance, distanceFormatter.format(metrics.length), AppR.drawable.ic_arrow_left_right_16dp)
            metrics.duration?.let {
                // The row shows the minimal duration; the last argument passes the same duration
                // formatted through formatWith(false) as the row's content description, so
                // accessibility text can differ from the visible text.
                addInfoRowById(R.string.duration, durationFormatter.format(it.minimal).format(), AppR.drawable.ic_clock_16dp,
                    durationFormatter.format(it.minimal).formatWith(false))
            }
            metrics.elevation?.let { elevation ->
                addInfoRowById(R.string.ascent, elevationFormatter.format(elevation.ascent), AppR.drawable.ic_caret_up)
                addInfoRowById(R.string.descent, elevationFormatter.format(elevation.descent), AppR.drawable.ic_caret_down)
                addInfoRowById(R.string.tour_point_highest, elevationFormatter.format(elevation.maxAltitude), AppR.drawable.ic_highest_point)
                addInfoRowById(R.string.tour_point_lowest, elevationFormatter.format(elevation.minAltitude), AppR.drawable.ic_lowest_point)
            }

            addDivider()
        }

        // Tour properties become a tag cloud followed by a divider, because focus defaults to
        // true; seals follow without a heading because no label is passed.
        addPropertyViews(TagItem.fromTags(tour.properties))
        addSeals(tour.seals)

        addSectionSpacer()

        // Add technique/difficulty
        tour.let { tor ->
            val tagItems = arrayListOf<TagItem>().apply {
                add(TagItem.fromSnippet(tor))
                addAll(TagItem.fromTour(tour))
            }
            if (tagItems.any { it.hasContent() }) {
                val rowViews = tagItems.mapNotNull { tagItem -> tagItem.toView(requireContext()) }
                addTitledViewsById(R.string.difficulty, null, rowViews)
            }
        }

        // Each rating becomes a row only when it is above zero, so 0 means the dimension is not
        // shown. Only the technique and risk potential rows are clickable, each opening its own
        // description action.
        tour.ratingInfo?.let { ratingInfo ->
            if (ratingInfo.technique > 0) {
                addClassificationRow(R.string.technique, VerboseAction.OPEN_TECHNIQUE_DESCRIPTION, ratingInfo.technique)
            }
            if (ratingInfo.stamina > 0) {
                addClassificationRow(R.string.stamina, null, ratingInfo.stamina)
            }
            if (ratingInfo.experience > 0) {
                addClassificationRow(R.string.experience, null, ratingInfo.experience)
            }
            if (ratingInfo.landscape > 0) {
                addClassificationRow(R.string.landscape, null, ratingInfo.landscape)
            }
            if (ratingInfo.riskPotential > 0) {
                addClassificationRow(R.string.riskPotential, VerboseAction.OPEN_RISK_DESCRIPTION, ratingInfo.riskPotential)
            }
        }

        // The heading is a separate text row with an empty value, placed before the seasons
        // graphic, whose own labels are turned off.
        if (tour.season != null) {
            addTextRow(resources.getString(R.string.bestSeason), "", true)
            val seasonsView = com.zendelix.showcase.framework.views.SeasonsView(requireContext()).apply {
                setSeason(tour.season)
                showLabels(false)
            }
            addContentView(seasonsView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // Shown only when the exposition list exists and is non-empty; unlike the other rows, the
        // view gets a fixed height of 80 dp rather than wrapping its content.
        if (tour.exposition?.isNotEmpty() == true) {
            addTextRow(resources.getString(R.string.exposition), "", true)
            val exposition: View = com.zendelix.showcase.framework.views.ExpositionView(requireContext()).apply {
                setExpositions(tour.exposition, true)
            }
            addContentView(
                exposition, LinearLayout.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPx(requireContext(), 80f)
            )
        }

        // The three texts are read only when the texts object exists, and each is passed to
        // addTextSection with the final flag set to true.
        if (tour.texts != null) {
            addTextSection(R.string.safetyGuidelines, tour.texts.safetyGuidelines, true)
            addTextSection(R.string.equipment, tour.texts.equipment, true)
            addTextSection(R.string.additionalInformation, tour.texts.additionalInformation, true)
        }

        // Mountaineering rows start after a divider. Numeric fields use 0 to mean not set and
        // string fields use null, and each row is skipped on that basis.
        if (tour.mountaineeringInfo != null) {
            addDivider()

            if (tour.mountaineeringInfo.wallHeight != 0) {
                addInfoRowById(R.string.wallHeight, elevationFormatter.format(tour.mountaineeringInfo.wallHeight), 0)
            }
            if (tour.mountaineeringInfo.climbingLengthMeter != 0) {
                addInfoRowById(R.string.climbingLength, elevationFormatter.format(tour.mountaineeringInfo.climbingLengthMeter), 0)
                // A duration row follows the climbing length row whenever the length is non-zero,
                // using the same format and content-description pattern as the tour duration.
                addInfoRowById(R.string.duration, durationFormatter.format(tour.mountaineeringInfo.climbingLengthDuration).format(),
                    AppR.drawable.ic_clock_16dp,
                    durationFormatter.format(tour.mountaineeringInfo.climbingLengthDuration).formatWith(false))
            }
            if (tour.mountaineeringInfo.descentMeter != 0) {
                addInfoRowById(R.string.descent, elevationFormatter.format(tour.mountaineeringInfo.descentMeter), 0)
                addInfoRowById(R.string.duration, durationFormatter.format(tour.mountaineeringInfo.descentDuration).format(),
                    AppR.drawable.ic_clock_16dp,
                    durationFormatter.format(tour.mountaineeringInfo.descentDuration).formatWith(false))
            }
            // These three values are already strings and are shown as given, without a formatter.
            if (tour.mountaineeringInfo.ropeLength != null) {
                addInfoRowById(R.string.ropeLength, tour.mountaineeringInfo.ropeLength, 0)
            }
            if (tour.mountaineeringInfo.longExtender != null) {
                addInfoRowById(R.string.longExtender, tour.mountaineeringInfo.longExtender, 0)
            }
            if (tour.mountaineeringInfo.firstAscent != null) {
                addInfoRowById(R.string.firstAscent, tour.mountaineeringInfo.firstAscent, 0)
            }

            // The outer check keeps the section out entirely unless at least one belay-station
            // flag is set. Labels are collected in the order of the checks and joined with ", ",
            // so roping plus normal bolts gives those two labels separated by a comma.
            if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_DRILLING_BOLT) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_NORMAL_BOLT) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT)
            ) {
                val hashSet = ArrayList<String>()
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING)) {
                    hashSet.add(getString(R.string.belay_withTurnAroundForAbseiling))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_DRILLING_BOLT)) {
                    hashSet.add(getString(R.string.belay_withBolts))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_NORMAL_BOLT)) {
                    hashSet.add(getString(R.string.belay_pegs))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT)) {
                    hashSet.add(getString(R.string.belay_mobileSecuringMeans))
                }

                addTextSection(R.string.belay_belayStations, TextUtils.join(", ", hashSet), false)
            }

            // Same pattern for intermediate belays, with sporadic bolts as the first option; the
            // bolt, peg and mobile-means labels are shared with the belay-station section above.
            if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT) ||
                tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT)
            ) {
                val hashSet = ArrayList<String>()
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT)) {
                    hashSet.add(getString(R.string.belay_sporadicBolts))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT)) {
                    hashSet.add(getString(R.string.belay_withBolts))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT)) {
                    hashSet.add(getString(R.string.belay_pegs))
                }
                if (tour.mountaineeringInfo.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT)) {
                    hashSet.add(getString(R.string.belay_mobileSecuringMeans))
                }

                addTextSection(R.string.belay_intermediateBelay, TextUtils.join(", ", hashSet), false)
            }
        }

        // CCS data

        if (tour.winterInfo != null) {
            // Cross-country techniques become a property cloud only when the list exists and is
            // non-empty; a null or empty list adds nothing.
            tour.winterInfo.crossCountrySkiingTechniques?.takeIf { it.isNotEmpty() }?.let {
                addPropertyViews(TagItem.fromSkiingTechniques(requireContext(), it))
            }

            if (tour.winterInfo.lastGrooming != null) {
                val label = getString(R.string.ccsLastGrooming)
                // The label is already a resolved string here, so the row goes through addInfoRow
                // directly rather than addInfoRowById.
                val value = dateFormatHelper.dateFormatter().format(tour.winterInfo.lastGrooming).format(20)
                addInfoRow(label, value, 0)
            }
        }
    }

    /**
     * Add details for a [SkiResort] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(skiResort: SkiResort) {
        val dateFormatHelper = DateFormatHelper.create(oa.context)
        val distanceFormatter = dateFormatHelper.distanceFormatter()
        val elevationFormatter = dateFormatHelper.elevation()

        // Lifts are shown as open out of total: 5 open of 12 fills the rate_first_second string
        // with "5" and "12". A second string built from the same two numbers with
        // accessibility_x_outof_y becomes the row's content description.
        skiResort.liftsInfo?.let {
            val value = TextBuilder.create(requireContext(), R.string.rate_first_second)
                .withFirst(it.open.toString())
                .withSecond(it.total.toString())
                .build()
            val contentDescription = TextBuilder.create(requireContext(), R.string.accessibility_x_outof_y)
                .withFirst(it.open.toString())
                .withSecond(it.total.toString())
                .build()
            addInfoRowById(R.string.liftsOpened, value, AppR.drawable.ic_chairlift, contentDescription)
        }
        // Both slope lengths go through the distance formatter, so units come from the formatter
        // and not from the string resource.
        skiResort.slopesInfo?.let {
            val value = TextBuilder.create(requireContext(), R.string.rate_first_second)
                .withFirst(distanceFormatter.format(it.lengthOpen))
                .withSecond(distanceFormatter.format(it.lengthTotal))
                .build()
            val contentDescription = TextBuilder.create(requireContext(), R.string.accessibility_x_outof_y)
                .withFirst(distanceFormatter.format(it.lengthOpen))
                .withSecond(distanceFormatter.format(it.lengthTotal))
                .build()
            addInfoRowById(R.string.skiruns, value, AppR.drawable.ic_ski_freerider, contentDescription)
        }
        // Only the snowfall total at the top is shown, formatted through formatSnow.
        skiResort.snowInfo?.let {
            val value = elevationFormatter.formatSnow(it.snowfallTotalTop)
            addInfoRowById(R.string.snowHeight_top, value, AppR.drawable.ic_snowflake)
        }
        // let on a non-null receiver always runs, so the highest and lowest point rows are added
        // for every ski resort, whatever the altitude values are.
        skiResort.let {
            val value = elevationFormatter.format(it.altitudeTop)
            addInfoRowById(R.string.tour_point_highest, value, AppR.drawable.ic_highest_point)
        }
        skiResort.let {
            val value = elevationFormatter.format(it.altitudeBase)
            addInfoRowById(R.string.tour_point_lowest, value, AppR.drawable.ic_lowest_point)
        }
        // The family section, with a leading divider and a tag cloud, appears only if at least one
        // of the six flags is set; each set flag then adds one PropertyView, in the order of the
        // checks below.
        if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)
        ) {
            addDivider()
            // createTagCloud has already attached the cloud to the content, so the property views
            // added next show up at this position.
            val layout = createTagCloud()
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasChildLearningArea) }
                    .run { layout.addView(this) }
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasChildLearningLift) }
                    .run { layout.addView(this) }
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasChildRestaurant) }
                    .run { layout.addView(this) }
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasChildsSkiSchool) }
                    .run { layout.addView(this) }
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasKindergarden) }
                    .run { layout.addView(this) }
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)) {
                PropertyView(requireContext()).apply { setProperty(R.string.family_hasSkiKindergarden) }
                    .run { layout.addView(this) }
            }
        }

        // This divider is added for every resort, after either the family cloud or the altitude
        // rows.
        addDivider()

        addSectionSpacer()

        // Infogram values follow the same rule as tour ratings: only values above zero produce a
        // classification row, and none of these rows is clickable.
        if (skiResort.infogramInfo != null) {
            skiResort.infogramInfo.let {
                if (it.ski > 0) {
                    addClassificationRow(R.string.infogram_ski, null, it.ski)
                }
                if (it.hiking > 0) {
                    addClassificationRow(R.string.infogram_hiking, null, it.hiking)
                }
                if (it.snowPark > 0) {
                    addClassificationRow(R.string.infogram_snowpark, null, it.snowPark)
                }
                if (it.family > 0) {
                    addClassificationRow(R.string.infogram_family, null, it.family)
                }
                if (it.nordic > 0) {
                    addClassificationRow(R.string.infogram_nordic, null, it.nordic)
                }
                if (it.apresSki > 0) {
                    addClassificationRow(R.string.infogram_apresSki, null, it.apresSki)
                }
            }
        }
        // The ski text and the nordic text each bring their own divider, so a resort with neither
        // text ends with the infogram rows.
        skiResort.texts?.skiText?.let {
            addDivider()
            addTextSection(R.string.skiSnowboard, it)
        }
        skiResort.texts?.nordicText?.let {
            addDivider()
            addTextSection(R.string.nordicWinterhiking, it)
        }
    }

    /**
     * Add details for a [Poi] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(poi: Poi) {
        // Everything here, including the property cloud and the fee, runs only when the POI has
        // texts. Structured opening times with weekdays take precedence, and the free-text
        // business hours are used only when those are missing.
        val openTimes = poi.openTimes
        poi.texts?.let { texts ->
            if (openTimes != null && openTimes.weekdays != null) {
                addOpeningHours(openTimes)
                addDivider()
            } else if (texts.businessHours != null) {
                addTextSection(R.string.businessHours, texts.businessHours, false)
                addDivider()
            }

            // focus is false, so no divider follows the property cloud.
            addPropertyViews(TagItem.fromTags(poi.properties), false)

            addSectionSpacer()
            texts.fee?.let { addTextSection(R.string.fee, it, false) }
        }
    }

    /**
     * Add details for a [Gastronomy] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(gastronomy: Gastronomy) {
        // Same layout as the POI handler: structured weekdays win over free-text hours, and
        // nothing is added when texts is null.
        val openTimes = gastronomy.openTimes
        gastronomy.texts?.let { texts ->
            if (openTimes != null && openTimes.weekdays != null) {
                addOpeningHours(openTimes)
                addDivider()
            } else if (texts.businessHours != null) {
                addTextSection(R.string.businessHours, texts.businessHours, false)
                addDivider()
            }

            addPropertyViews(TagItem.fromTags(gastronomy.properties), false)

            addSectionSpacer()
            texts.fee?.let { addTextSection(R.string.fee, it, false) }
        }
    }

    /**
     * Add details for a [Hut] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(hut: Hut) {
        // Records whether the season graphic was shown, so the business-hours text below can be
        // added without a second heading.
        var haveSeason = false
        hut.season?.let {
            // A titled row with no trailing views serves as the heading for the seasons graphic.
            addTitledViewsById(R.string.businessHours, null, null)
            val seasonsView = com.zendelix.showcase.framework.views.SeasonsView(requireContext()).apply {
                setSeason(hut.season)
            }
            addContentView(
                seasonsView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            haveSeason = true
        }
        hut.texts?.let { texts ->
            texts.businessHours?.let { businessHours ->
                if (!haveSeason) {
                    addTextSection(R.string.businessHours, businessHours, false)
                } else {
                    // When the season block already carries the heading, the text is added with
                    // title resource 0.
                    addTextSection(0, businessHours, false)
                }
            }

            // The availability container is inflated without a parent and appended at once; its
            // lists stay empty until the availability data arrives.
            val availabilityContainer = layoutInflater.inflate(AppR.layout.detailed_details_availability_container, null)
            addContentView(
                availabilityContainer, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val availabilityList = availabilityContainer.findViewById<LinearLayout>(AppR.id.availability_container)
            val additionalAvailabilityList = availabilityContainer.findViewById<LinearLayout>(AppR.id.availability_additional_container)
            val availabilityShowMoreButton = availabilityContainer.findViewById<StandardButton>(AppR.id.availability_show_more_button)
            val availabilityCheck = availabilityContainer.findViewById<StandardButton>(AppR.id.availability_check)
            // Pressing show more reveals the overflow list and hides the button itself.
            availabilityShowMoreButton.setOnClickListener {
                revealAvailability(additionalAvailabilityList, availabilityShowMoreButton, it)
            }
            // Availability is loaded for this hut id with type HUT; each emitted value is passed
            // to updateAvailability, which hides the container when the value is null or empty.
            LiveDataUtils.observe(
                viewModel().loadAvailability(
                    hut.id,
                    OoiType.HUT
                )
            ) {
                updateAvailability(
                    availabilityContainer, availabilityShowMoreButton,
                    this, availabilityList, additionalAvailabilityList, availabilityCheck, it
                )
            }

            // The four counts are summed first, and a total of zero or less shows the
            // bedCount_none text. Otherwise each positive count adds a line ending in <br>: 12
            // communal bunks and 3 twin rooms give "12 <beds><br>3 <twin rooms><br>", and zero
            // counts are left out.
            hut.bedCountInfo?.let { bedCountInfo ->
                val communalBunks = bedCountInfo.communalBunks
                val rooms = bedCountInfo.rooms
                val twinRooms = bedCountInfo.twinRooms
                val winterRooms = bedCountInfo.winterRooms
                var beds = ""
                if (communalBunks + rooms + twinRooms + winterRooms <= 0) {
                    beds = getString(R.string.bedCount_none)
                } else {
                    if (communalBunks > 0) {
                        beds = "$communalBunks ${getString(R.string.beds)}<br>"
                    }
                    if (rooms > 0) {
                        beds += "$rooms ${getString(R.string.hut_bedCountRooms)}<br>"
                    }
                    if (twinRooms > 0) {
                        beds += "$twinRooms ${getString(R.string.hut_bedCountTwinrooms)}<br>"
                    }
                    if (winterRooms > 0) {
                        beds += "$winterRooms ${getString(R.string.hut_bedCountWinterroom)}<br>"
                    }
                }

                if (beds.isNotEmpty()) {
                    addTextSection(R.string.hut_sleepingBerths, beds, true)
                }
            }

            // The classification label fills the second slot of the payment_membership_status
            // string, with the classification title in the first slot, under the common heading.
            hut.classificationLabel?.let {
                val value = TextBuilder.create(requireContext(), R.string.payment_membership_status)
                    .withFirst(getString(R.string.hut_classification))
                    .withSecond(it)
                    .build()
                addTextSection(R.string.common, value, true)
            }

            // This divider closes the block that depends on texts and is skipped along with it
            // when texts is null.
            addDivider()
        }
        // A price row appears only when both priceInfo and its priceText exist, and it uses the
        // snippet_from_price string.
        hut.priceInfo?.let {
            it.priceText?.let { priceText ->
                val value = TextBuilder.create(requireContext(), R.string.snippet_from_price)
                    .withValue(priceText)
                    .build()
                addTextSection(R.string.price, value, false)
            }
        }

        addPropertyViews(TagItem.fromTags(hut.properties), true)
        // Unlike the tour and lodging screens, hut seals get a heading, so addSeals also adds a
        // title with a divider.
        addSeals(hut.seals, getString(R.string.classification_awardsAndAccessability))
        addSectionSpacer()

        // The seminar and winter-room sections depend on the hut's info flags. Their description
        // texts are plain TextViews with horizontal padding, added only when the flag is set and
        // the description exists.
        hut.texts?.let { texts ->
            val smallPadding = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
            if (hut.hasHutInfo(HutInfo.IS_SEMINAR_SUITABLE)) {
                addTextSection(R.string.seminar, getString(R.string.hut_isSeminarSuitable), true)
                texts.seminarDesc?.let {
                    val seminarDescriptionTextView = TextView(context).apply {
                        text = it
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                        gravity = Gravity.START
                        setPaddingRelative(smallPadding, 0, smallPadding, 0)
                    }
                    addContentView(
                        seminarDescriptionTextView, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            if (hut.hasHutInfo(HutInfo.HAS_WINTER_ROOM)) {
                addTextSection(R.string.hut_bedCountWinterroom, getString(R.string.hut_hasWinterRoom), true)
                texts.winterRoomDesc?.let {
                    val winterRoomDescriptionTextView = TextView(context).apply {
                        text = it
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                        gravity = Gravity.START
                        setPaddingRelative(smallPadding, 0, smallPadding, 0)
                    }
                    addContentView(
                        winterRoomDescriptionTextView, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            texts.keyDesc?.let {
                addTextSection(R.string.key, it, true)
            }
        }

        // Classification groups come last; each group adds a divider, a bold title and one line
        // per tag.
        addTagGroups(hut.classifications)
    }

    /**
     * Add details for a [Event] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(event: Event) {
        // Each text section passes prev != null as its last argument, where prev holds the result
        // of the assignment just before it.
        val texts = event.texts
        var prev: DetailRowView? = null
        if (texts != null) {
            prev = texts.locationDescription?.let {
                addTextSection(R.string.oaevent_nameOfLocation, it, false)
            }
            prev = texts.fee?.let {
                addTextSection(R.string.fee, it, prev != null)
            }
            prev = texts.pricing?.let {
                addTextSection(R.string.additional_info_pricing, it, prev != null)
            }

            event.organizer?.let {
                addTextSection(R.string.organiser, it.name, prev != null)
            }
        }

        // The divider and the spacer are added even when the event has no texts.
        addDivider()
        addSectionSpacer()
    }

    /**
     * Add details for a [Lodging] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(lodging: Lodging) {
        // open tracks whether any of the three text rows was added, so the divider is skipped for
        // lodgings that have none of these texts.
        var open = false
        lodging.texts?.let { texts ->
            texts.businessHours?.let { businessHours ->
                addTextSection(R.string.businessHours, businessHours, false)
                open = true
            }
            texts.fee?.let { fee ->
                addTextSection(R.string.fee, fee, true)
                open = true
            }
            texts.locationDescription?.let { location ->
                addTextSection(R.string.poi_Location, location, true)
                open = true
            }
            if (open) {
                addDivider()
            }
        }

        addPropertyViews(TagItem.fromTags(lodging.properties), true)
        addSeals(lodging.seals)
        addSectionSpacer()
        // Services come after the property cloud, the seals and the spacer, in a second pass over
        // the same texts.
        lodging.texts?.let { texts ->
            texts.services?.let { services ->
                addTextSection(R.string.services, services, true)
            }
        }
        addTagGroups(lodging.classifications)
    }

    /**
     * Add details for a [Offer] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(offer: Offer) {
        // The services section gets true as its last argument only when the terms section was
        // shown before it.
        offer.texts?.let { texts ->
            var open = false
            texts.terms?.let {
                addTextSection(R.string.terms, it, false)
                open = true
            }
            texts.services?.let {
                addTextSection(R.string.services, it, open)
            }
        }
    }

    /**
     * Add details for a [Challenge] snippet.... see [BaseDetailsFragment.handle]
     */
    override fun handle(challenge: Challenge) {
        // The content layout is cleared first, so nothing added to it before this call stays on
        // the challenge screen.
        contentLayout()?.let { contentView ->
            contentView.removeAllViews()
        }

        challenge.texts?.let { texts ->
            texts.short?.let { addTextSection(R.string.description, it) }
        }

        // Quick facts are bound with a new DateFormatHelper and a Glide request manager tied to
        // the view, then added at full width between the description and the rules.
        OoiQuickFactsAndLabelsView(requireContext()).also {
            it.bind(oa, OAGlide.with(it), DateFormatHelper.create(requireContext()), challenge)
            addContentView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        challenge.texts?.let { texts ->
            texts.rules?.let { addTextSection(R.string.challenge_challengeRulesText, it) }
        }
        challenge.texts?.let { texts ->
            texts.prizes?.let { addTextSection(R.string.prizes, it) }
        }

        // The heading appears only when the region list is non-empty; each region is shown as a
        // PrimaryImageView bound only with the region id.
        if (challenge.regions?.isNotEmpty() == true) {
            addTitleById(R.string.challenges_validRegions)
            challenge.regions.forEach { region ->
                val primaryImageView = PrimaryImageView(requireContext())
                primaryImageView.bind(OAGlide.with(primaryImageView), null, region.id, null, null, null)
                addContentView(primaryImageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }

        // Activities become chips in a centred tag cloud, padded 20 dp on the left, top and right
        // with no bottom padding.
        if (challenge.activities.isNotEmpty()) {
            addTitleById(R.string.challenges_activities)
            val layout = createTagCloud()
            val padding = DimensionUtils.dpToPx(requireContext(), 20f)
            layout.setPadding(padding, padding, padding, 0)
            layout.gravity = Gravity.CENTER
            arrayListOf<ChipView>().apply {
                challenge.activities.forEach { category ->
                    val chipView = ChipView(requireContext()).apply {
                        setText(category.title)

                        // White text is used because the chip background is set to the activity
                        // color or the accent color below.
                        setTextColorRes(R.color.oa_white)

                        val iconId = category.icon.id
                        // The chip color is the icon's color string when parseOrDefault can read
                        // it, and the accent color otherwise; a missing color string also falls
                        // back to the accent color.
                        val color = category.icon.color?.let {
                            ColorUtils.parseOrDefault(it, ContextCompat.getColor(context, R.color.colorAccent))
                        } ?: ContextCompat.getColor(context, R.color.colorAccent)

                        // The icon loads asynchronously at low priority and is set at 24 dp when
                        // it is ready. The chip is colored and added before that, so it shows
                        // without an icon until the load completes, and no icon at all when the
                        // icon id is null.
                        iconId?.also {
                            OAGlide.with(this)
                                .load(OAImage.builder(iconId).build())
                                .priority(Priority.LOW)
                                .into(object : SimpleTarget<Drawable>() {
                                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                        setIcon(resource, DimensionUtils.dpToPx(context, 24f))
                                    }
                                })
                        }

                        setColor(color)
                    }
                    add(chipView)
                }
            }.forEach { view ->
                layout.addView(view)
            }

            if (layout.childCount > 0) {
                addDivider()
            }
        }

        challenge.texts?.let { texts ->
            texts.terms?.let { addTextSection(R.string.challenge_challengeTerms, it) }
        }

        addSectionSpacer()

        // The sign-up button appears only when the user has not joined the challenge, the
        // challenge is not finished, and the challenges flag in resources is on.
        if (challenge.challengeParticipant == null
            && !challenge.isFinished
            && resources.getBoolean(R.bool.challenges__enabled)
        ) {
            // The button is themed through a ContextThemeWrapper and given the colored AppCompat
            // button style, with black text and text_margin on both sides.
            StandardButton(
                ContextThemeWrapper(context, AppR.style.AppTheme_Base_GroupBButton),
                null,
                com.zendelix.skyline.R.style.Widget_AppCompat_Button_Colored
            ).also {
                it.text = it.context.getString(R.string.challenge_signUp)
                it.setTextColor(ContextCompat.getColor(it.context, R.color.oa_black))
                it.setOnClickListener { signUpForChallenge(challenge, it) }
            }.also {
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER
                layoutParams.marginStart = resources.getDimension(AppR.dimen.text_margin).roundToInt()
                layoutParams.marginEnd = resources.getDimension(AppR.dimen.text_margin).roundToInt()
                addContentView(it, layoutParams)
            }
        }
    }

    /**
     * The view argument only matches the click listener's signature; the work happens in
     * requestChallengeSignUp.
     */
    private fun signUpForChallenge(challenge: Challenge, @Suppress("UNUSED_PARAMETER") view: View) {
        requestChallengeSignUp(challenge)
    }

    private fun requestChallengeSignUp(challenge: Challenge) {
        // MembershipGuard calls back with a flag. When it is true, a challenge that requires
        // accepting terms goes through REQUEST_CHALLENGE_SIGNUP and any other challenge goes
        // through CHALLENGE_SIGNUP, each performed only if the action reports itself available.
        // When it is false, the login screen opens.
        MembershipGuard.whenUserPresent(this) { isMemberUser ->
            if (isMemberUser) {
                if (challenge.acceptTermsRequired()) {
                    if (VerboseAction.REQUEST_CHALLENGE_SIGNUP.isAvailable(context, challenge)) {
                        performAction(VerboseAction.REQUEST_CHALLENGE_SIGNUP)
                    }
                } else {
                    if (VerboseAction.CHALLENGE_SIGNUP.isAvailable(context, challenge)) {
                        performAction(VerboseAction.CHALLENGE_SIGNUP)
                    }
                }
            } else {
                NavigationHelper.openLogin(this)
            }
        }
    }

    /**
     * An empty list adds nothing. Otherwise createTagCloud attaches the cloud first, each item's
     * view is added when toView returns one, and a divider follows only if the cloud got at least
     * one child and focus is true.
     */
    private fun addPropertyViews(tagItems: List<TagItem>, focus: Boolean = true) {
        if (tagItems.isEmpty()) {
            return
        }
        val layout = createTagCloud()
        arrayListOf<View>().apply {
            tagItems.forEach {
                it.toView(requireContext())?.also {
                    add(it)
                }
            }
        }.forEach { view ->
            layout.addView(view)
        }
        if (layout.childCount > 0 && focus) {
            addDivider()
        }
    }

    /**
     * Resolves the label resource to a string and passes everything on to addInfoRow.
     */
    private fun addInfoRowById(
        @StringRes labelTextRes: Int,
        value: String,
        @DrawableRes iconResId: Int,
        contentDescription: String? = null
    ) {
        addInfoRow(getString(labelTextRes), value, iconResId, contentDescription)
    }

    /**
     * DeviceUtils.createInfoRow builds the row, which is appended at full width;
     * contentDescription defaults to null.
     */
    private fun addInfoRow(
        label: String,
        value: String,
        @DrawableRes iconResId: Int,
        contentDescription: String? = null
    ) = addContentView(
        DeviceUtils.createInfoRow(requireContext(), label, value, iconResId, contentDescription),
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * Creates and immediately appends a tag cloud, so callers must add children to the returned
     * view, and the cloud sits wherever the call happened in the sequence. Padding is 5 dp on
     * every side except the right, which is 0.
     */
    private fun createTagCloud() = TagCloudView(requireContext()).apply {
        val paddingHorizontal = DimensionUtils.dpToPx(requireContext(), 5f)
        setPadding(paddingHorizontal, paddingHorizontal, 0, paddingHorizontal)
        setRowPadding(8f)
        setColumnPadding(DimensionUtils.dpToPx(requireContext(), 5f))
        setRowPadding(DimensionUtils.dpToPx(requireContext(), 4f))
    }.also {
        addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Builds one horizontal seal row: the tag image at the seals_image_size square when
     * TagImageFactory returns one, then the tag title at 16sp. The row is appended to the content
     * before it is returned.
     */
    private fun addSealRow(tag: Tag) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val paddingHorizontal = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
        val paddingVertical = resources.getDimensionPixelSize(AppR.dimen.activity_vertical_margin)
        setPaddingRelative(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        TagImageFactory.createImageView(context, tag)?.also {
            it.setPaddingRelative(0, 0, paddingHorizontal, 0)
            val imageSize = resources.getDimensionPixelSize(AppR.dimen.seals_image_size)
            addView(it, LinearLayoutCompat.LayoutParams(imageSize, imageSize))
        }

        TextView(context).apply {
            text = tag.title
            textSize = 16f
            setPaddingRelative(0, 0, paddingHorizontal, 0)
        }.also {
            addView(it, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        this@OoiDetailsFragment.addContentView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * An empty list adds nothing; otherwise the method adds an optional title with a divider, one
     * row per seal and a closing divider.
     */
    private fun addSeals(tags: List<Tag>, label: String? = null) {
        if (tags.isNotEmpty()) {
            if (!label.isNullOrEmpty()) {
                addTitle(label, showDivider = true)
            }
            tags.forEach { tag -> addSealRow(tag) }
            addDivider()
        }
    }

    private fun addTitledViewsById(
        @StringRes titleTextResId: Int,
        verboseAction: VerboseAction?,
        drawables: List<View>?
    ) = addTitledViews(getString(titleTextResId), verboseAction, drawables)

    /**
     * Builds a row with the title at the start and a group of views aligned to the end. The first
     * view aligns to the group's end and each later one is placed LEFT_OF the one before, so views
     * A, B and C read C B A from left to right. Views without an id get a generated one because
     * LEFT_OF refers to ids. A null list leaves only the title.
     */
    private fun addTitledViews(
        @SuppressLint("Nls") title: String,
        verboseAction: VerboseAction?,
        drawables: List<View>?
    ) {
        RelativeLayout(context).apply {
            val paddingHorizontal = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
            val paddingVertical = resources.getDimensionPixelSize(AppR.dimen.activity_vertical_margin)
            val labelParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            TextView(context).apply {
                text = title
                textSize = 16f
                // The title's horizontal padding goes on the right when the is_right_to_left
                // resource is true, and on the left otherwise.
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    setPadding(0, paddingVertical, paddingHorizontal, paddingVertical)
                } else {
                    setPadding(paddingHorizontal, paddingVertical, 0, paddingVertical)
                }
                id = View.generateViewId()
                layoutParams = labelParams
            }.also {
                addView(it)
            }

            // When an action is given, the whole row becomes clickable and performs that action.
            verboseAction?.also {
                setOnClickListener {
                    performAction(verboseAction)
                }
            }

            RelativeLayout(context).apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
                var prev = -1
                drawables?.forEach {
                    if (it.id == View.NO_ID) {
                        it.id = View.generateViewId()
                    }
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        if (prev != -1) {
                            addRule(RelativeLayout.LEFT_OF, prev)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        }
                        it.layoutParams = this
                        prev = it.id
                    }
                    addView(it)
                }
            }.also {
                addView(it)
            }
        }.also {
            addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Appends a classification view with the rating and the resolved label; the row is clickable
     * only when an action is passed.
     */
    private fun addClassificationRow(
        @StringRes stringResId: Int,
        verboseAction: VerboseAction?,
        rating: Int
    ) {
        val paddingHorizontal = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
        val paddingVertical = resources.getDimensionPixelSize(AppR.dimen.activity_vertical_margin)

        val row = ClassificationView(requireContext()).apply {
            setClassification(rating)
            setTextLabel(resources.getString(stringResId))
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        }.also {
            addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        verboseAction?.also {
            row.setOnClickListener { performAction(verboseAction) }
        }
    }

    /**
     * An empty group list adds nothing, while a group with no tags still adds its divider and bold
     * title.
     */
    private fun addTagGroups(tagGroups: List<TagGroup>) {
        val paddingHorizontal = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
        val paddingVertical = resources.getDimensionPixelSize(AppR.dimen.activity_vertical_margin)

        tagGroups.forEach { tagGroup ->

            addDivider()

            TextView(context).apply {
                text = tagGroup.title
                gravity = Gravity.START
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setPaddingRelative(paddingHorizontal, paddingVertical, paddingHorizontal, 0)
            }.also {
                addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            tagGroup.tags.forEach { tag ->
                TextView(context).apply {
                    text = tag.title
                    gravity = Gravity.START
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    textSize = 16f
                    setPaddingRelative(paddingHorizontal, 0, paddingHorizontal, 0)
                }.also {
                    addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    /**
     * Inflates one availability row showing the date, formatted by the fragment's dateFormatter,
     * and the total text. Rows with a non-blank url become clickable, open that url, and get a
     * selectable background.
     */
    private fun addAvailabilityRow(layout: LinearLayout, availability: Availability) {
        val view = layoutInflater.inflate(AppR.layout.view_hut_availability_row, null)
        val day = view.findViewById<TextView>(AppR.id.hut_availability_row_date)
        val availabilityTextView = view.findViewById<TextView>(AppR.id.hut_availability_row_availability)

        day.text = dateFormatter.format(availability.date).format(163862)
        availabilityTextView.text = availability.textTotal

        if (!availability.url.isNullOrBlank()) {
            view.setOnClickListener {
                openAvailabilityUrl(this, availability, it)
            }
            BitmapUtils.applySelectableBackground(view)
        }

        // The indicator dot is red for 0, orange for 1 to 10 and green above 10; a negative total
        // also falls into the orange case.
        availabilityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when {
                availability.numTotal == 0 -> AppR.drawable.ic_circle_red
                availability.numTotal <= 10 -> AppR.drawable.ic_circle_orange
                else -> AppR.drawable.ic_circle_green
            }, 0, 0, 0
        )

        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun revealAvailability(
        additionalAvailabilityList: LinearLayout,
        availabilityShowMoreButton: StandardButton,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        additionalAvailabilityList.visibility = View.VISIBLE
        availabilityShowMoreButton.visibility = View.GONE
    }

    /**
     * Null or empty data hides the whole container and returns. Otherwise the first four entries
     * go to the main list and the rest to the additional list, and show more is visible only above
     * four: six entries put indices 0 to 3 in the main list and 4 and 5 behind the button.
     */
    private fun updateAvailability(
        availabilityContainer: View,
        availabilityShowMoreButton: StandardButton,
        fragment: OoiDetailsFragment,
        availabilityList: LinearLayout,
        additionalAvailabilityList: LinearLayout,
        availabilityCheck: StandardButton,
        availabilities: List<Availability>?
    ) {
        if (availabilities == null || availabilities.isEmpty()) {
            availabilityContainer.visibility = View.GONE
            return
        }

        availabilityContainer.visibility = View.VISIBLE
        availabilityShowMoreButton.visibility = if (availabilities.size > 4) {
            View.VISIBLE
        } else {
            View.GONE
        }

        availabilities.forEachIndexed { index, availability ->
            val rowLayout = if (index < 4) availabilityList else additionalAvailabilityList
            fragment.addAvailabilityRow(rowLayout, availability)
        }

        // The check button is visible only when detailed() returns a record and
        // OoiDetailedBookingButtonView.setUp returns true; clicking it runs openBooking.
        fragment.detailed()?.let {
            availabilityCheck.visibility = if (OoiDetailedBookingButtonView.setUp(
                    fragment.requireContext(),
                    it,
                    availabilityCheck, null
                ) { openBooking(fragment) }
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Routes the booking click to the OPEN_BOOKING action on the given fragment.
     */
    private fun openBooking(fragment: OoiDetailsFragment) {
        fragment.performAction(VerboseAction.OPEN_BOOKING)
    }

    private fun openAvailabilityUrl(fragment: OoiDetailsFragment, availability: Availability, @Suppress("UNUSED_PARAMETER") view: View) {
        fragment.openUrl(availability.url)
    }

    /**
     * Starts an activity with the web intent that IntentFactory builds for the url.
     */
    private fun openUrl(url: String) {
        IntentFactory.webIntent(requireContext(), url).run { startActivity(this) }
    }

    /**
     * Renders weekday hours first, then the additional info, then any special hours that are still
     * active.
     */
    private fun addOpeningHours(openTimes: OpenTimes) {
        addTitleById(R.string.businessHours, showDivider = true)

        // Times are parsed as HH:mm with a fixed English locale, and DateUtils then re-formats
        // each parsed time in the device's own time style.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

        openTimes.weekdays?.forEach { weekday ->

            if (weekday.isOpen) {
                // Each time slot of an open day adds one row, and only the first slot shows the
                // weekday title: Monday with 08:00 to 12:00 and 14:00 to 18:00 gives two rows, the
                // second with an empty day label. A slot with a missing from or to adds no row,
                // and to is not parsed when from is null.
                weekday.times.forEachIndexed { i, openTime ->
                    try {
                        val dateFrom = openTime.from?.run { timeFormat.parse(this) }
                        val dateTo = if (dateFrom != null) openTime.to?.run { timeFormat.parse(this) } else null

                        if (dateFrom != null && dateTo != null) {
                            layoutInflater
                                .inflate(AppR.layout.view_opening_hours_row, null)
                                .apply {
                                    findViewById<TextView>(AppR.id.open_times_day_text).apply {
                                        text = if (i == 0) {
                                            weekday.title ?: ""
                                        } else {
                                            ""
                                        }
                                    }
                                    val formattedDateFrom = DateUtils.formatDateTime(this@OoiDetailsFragment.context, dateFrom.time, DateUtils.FORMAT_SHOW_TIME)
                                    val formattedDateTo = DateUtils.formatDateTime(this@OoiDetailsFragment.context, dateTo.time, DateUtils.FORMAT_SHOW_TIME)
                                    val text = TextBuilder.create(
                                        requireContext(), R.string.eventTime_format_periodFromTo)
                                        .withFirst(formattedDateFrom)
                                        .withSecond(formattedDateTo)
                                        .build()
                                    findViewById<TextView>(AppR.id.open_times_hours).apply {
                                        this.text = text
                                    }
                                }
                                .also {
                                    addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                }
                        }
                    } catch (e: ParseException) {
                        // A malformed time string skips only that slot and prints the stack trace.
                        e.printStackTrace()
                    }
                }
            } else {
                // Closed days show their title and formatted text, and are skipped only when both
                // are null.
                if (weekday.title != null || weekday.formattedText != null) {
                    layoutInflater
                        .inflate(AppR.layout.view_opening_hours_row, null)
                        .apply {
                            findViewById<TextView>(AppR.id.open_times_day_text).apply {
                                text = weekday.title
                            }
                            findViewById<TextView>(AppR.id.open_times_hours).apply {
                                text = weekday.formattedText
                            }
                        }
                        .also {
                            addContentView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        }
                }
            }
        }

        // Additional info is added with title resource 0.
        openTimes.additionalInfo?.let { addTextSection(0, it, false) }

        // Special dates are parsed as yyyy-MM-dd in the default locale and compared with the start
        // of the current day, so a special that ends today still counts as active.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Start of the current day
        val today = org.apache.commons.lang3.time.DateUtils.truncate(Calendar.getInstance(), Calendar.DATE).time

        openTimes.specials
            ?.mapNotNull { special ->
                val active = special.dates.firstOrNull()?.let { dates ->
                    try {
                        // Only the first date range is checked. With no ranges the special is
                        // kept, while a range whose end is null or fails to parse drops it.
                        dates.to?.let { dateFormat.parse(it) }?.let { it >= today } ?: false
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        false
                    }
                } ?: true
                if (active) special else null
            }
            ?.let { validSpecials ->
                validSpecials.forEachIndexed { i, special ->
                    if (i == 0) {
                        // The special-hours title is added once, before the first kept special,
                        // and not at all when none remain.
                        addTitleById(R.string.businessHours_specialHours, showDivider = false)
                    }
                    addTextSection(0, special.formattedText, false)
                }
            }
    }

    companion object {
        @JvmStatic
        fun newInstance(): OoiDetailsFragment {
            val arguments = Bundle().apply {
                // The details title resource is passed under module_title_id in the fragment
                // arguments.
                putInt("module_title_id", R.string.details)
            }
            return OoiDetailsFragment().apply { this.arguments = arguments }
        }

        @JvmStatic
        fun isAccessible(ooiDetailed: OoiDetailed): Boolean {
            val notLocatedTractForCustomer = if (ooiDetailed.type == OoiType.TOUR) {
                // The cast relies on the type check above, since only OoiType.TOUR takes this
                // branch.
                val tour = ooiDetailed as Tour

                val isUserAccess = tour.meta?.premium?.isUserAccess ?: false

                tour.hasLabel(Label.PREMIUM) && !isUserAccess
            } else {
                false
            }

            return OoiScoreCalculator.hasDetails(ooiDetailed) && !notLocatedTractForCustomer
        }
    }
}
