/*
 * Fills a statistics panel for a single track: elevation profile, highest and lowest altitude,
 * total and track distance, uphill/downhill/flat shares, durations and speeds. Construction
 * inflates the layout, looks up every child view and hides the panel. bind stores the
 * DateFormatHelper and then hands the view to the object's apply method as an OoiDetailedAction;
 * only handle(Track) does any work, and every other handle overload is empty. The formatter must
 * be set before handle(Track) runs, or it returns without showing anything. Each statistic row is
 * hidden unless its value is present and positive.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.format.DistanceFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

/**
 * [DetailsModule] that shows statistic details for a [Track].
 */
class TrackStatisticsView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailedAction, DetailsModule {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before the null initializers of the listener and formatter fields further down. Anything
     * initViews wrote to those two fields would be reset to null.
     */
    init {
        initViews(context)
    }

    /**
     * Receives its data in handle(Track) and its listener in setListener, so both depend on
     * initViews having assigned it.
     */
    private lateinit var elevationProfileView: ElevationProfileView

    // Summary
    private lateinit var highestPointTextView: TextView
    private lateinit var lowestPointTextView: TextView
    private lateinit var totalDistanceTextView: TextView
    private lateinit var trackDistanceTextView: TextView
    /**
     * handle only ever sets this to VISIBLE, and only when a track distance exists; its starting
     * visibility comes from the inflated layout.
     */
    private lateinit var trackDistanceLayout: ViewGroup

    // Segments
    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionFlatLayout: ViewGroup
    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatTextView: TextView

    // Average speed & durations
    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedFlatLayout: ViewGroup

    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatTextView: TextView

    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var flatTimeLayout: ViewGroup

    private lateinit var timeTextview: TextView
    private lateinit var movingTimeTextView: TextView
    private lateinit var trackingTimeTextView: TextView
    private lateinit var upHillTimeTextView: TextView
    private lateinit var downHillTimeTextView: TextView
    private lateinit var flatTimeTextView: TextView

    private var verboseActionListener: VerboseActionListener? = null
    /**
     * Stays null until bind runs; handle(Track) reads it first and returns early while it is null.
     */
    private var dateFormatHelper: DateFormatHelper? = null

    /**
     * Sets the [VerboseActionListener] for this [DetailsModule].
     *
     * @param listener the [VerboseActionListener] to set
     */
    override fun setListener(listener: VerboseActionListener) {
        // The listener is forwarded to the elevation profile, which works because initViews
        // already ran in init before any caller can reach this method.
        this.verboseActionListener = listener
        elevationProfileView.verboseActionListener = listener
    }

    /**
     * The formatter is stored before apply is called, so handle(Track) finds it in the same call
     * and can format values.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        this.dateFormatHelper = formatter
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        // Inflating with this as the root attaches the layout's views directly to this
        // ConstraintLayout, which is why findViewById on this finds them.
        View.inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

        // findViewById returns a platform type, and Kotlin adds a null check when it is assigned
        // to a non-null property. An id missing from the layout therefore fails here during
        // construction, not later in handle.
        elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)

        elevationProfileView.setBackgroundColor(
            ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_transparent)
        )

        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)

        highestPointTextView = findViewById(R.id.track_statistics_highest_point)
        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)

        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)

        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)
        timeTextview = findViewById(R.id.times)

        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)

        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)

        // The panel starts hidden, and only handle(Track) makes it visible, so objects of every
        // other type leave it hidden.
        this.isVisible = false
    }

    // Handled Ooi types

    override fun handle(track: Track) {
        // Without a formatter, no value can be formatted, so the panel stays hidden and no row is
        // touched.
        val dateFormatHelper = this.dateFormatHelper ?: return
        this.isVisible = true

        val context = context

        // The whole track object is passed on, and ElevationProfileView picks out whatever it
        // needs.
        elevationProfileView.setData(track)

        // A missing altitude shows this dash instead of leaving the previous text in place.
        val dash = context.getString(com.zendelix.navigation.R.string.text_dash)
        highestPointTextView.text = track.metrics?.elevation?.maxAltitude?.let { dateFormatHelper.elevation().format(it) } ?: dash
        lowestPointTextView.text = track.metrics?.elevation?.minAltitude?.let { dateFormatHelper.elevation().format(it) } ?: dash

        // All distance rows are filled only when the track has a length. Without one, the total
        // distance, track distance and segment rows keep whatever state the layout or an earlier
        // call gave them.
        track.metrics?.length?.toDouble()?.let { length ->
            totalDistanceTextView.text = DistanceFormatter.format(dateFormatHelper.distance(), length)

            track.metrics?.distance?.track?.let { trackDistance ->
                trackDistanceLayout.visibility = View.VISIBLE
                trackDistanceTextView.text = dateFormatHelper.distance().format(trackDistance)
            }

            // Each segment share is its distance divided by the total length. The Int divided by
            // the Double gives a Double, so an uphill of 1200 with a length of 4000.0 gives 1200 /
            // 4000.0 * 100.0 = 30.0. That number goes to the percentage formatter, and .text()
            // gives the displayed string.
            val upHill: Int? = track.metrics?.distance?.upHill
            if (upHill != null && upHill > 0) {
                sectionUphillTextView.text = dateFormatHelper.percentage().format(upHill / length * 100.0).text()
            } else {
                // Rows are only ever hidden here and never set back to VISIBLE, so a row hidden by
                // one call stays hidden in later calls on the same view.
                this.sectionUphillLayout.visibility = View.GONE
            }

            val downHill: Int? = track.metrics?.distance?.downHill
            if (downHill != null && downHill > 0) {
                sectionDownhillTextView.text = dateFormatHelper.percentage().format(downHill / length * 100.0).text()
            } else {
                this.sectionDownhillLayout.visibility = View.GONE
            }

            val flat: Int? = track.metrics?.distance?.flat
            if (flat != null && flat > 0) {
                sectionFlatTextView.text = dateFormatHelper.percentage().format(flat / length * 100.0).text()
            } else {
                this.sectionFlatLayout.visibility = View.GONE
            }
        }

        // Zero, negative or null durations all hide their row. A 0.0 moving time therefore shows
        // no row at all rather than a zero duration.
        val movingTime: Double? = track.metrics?.duration?.moving
        if (movingTime != null && movingTime > 0.0) {
            movingTimeTextView.text = dateFormatHelper.duration().format(movingTime).formatted()
        } else {
            this.movingTimeLayout.visibility = View.GONE
        }

        // The tracking time row is filled from duration.minimal, not from a separate tracking
        // field.
        val trackingTime: Double? = track.metrics?.duration?.minimal
        if (trackingTime != null && trackingTime > 0.0) {
            trackingTimeTextView.text = dateFormatHelper.duration().format(trackingTime).formatted()
        } else {
            this.trackingTimeLayout.visibility = View.GONE
        }

        val upHillDuration: Double? = track.metrics?.duration?.upHill
        if (upHillDuration != null && upHillDuration > 0.0) {
            upHillTimeTextView.text = dateFormatHelper.duration().format(upHillDuration).formatted()
        } else {
            this.upHillTimeLayout.visibility = View.GONE
        }

        val downHillDuration: Double? = track.metrics?.duration?.downHill
        if (downHillDuration != null && downHillDuration > 0.0) {
            downHillTimeTextView.text = dateFormatHelper.duration().format(downHillDuration).formatted()
        } else {
            this.downHillTimeLayout.visibility = View.GONE
        }

        val flatDuration: Double? = track.metrics?.duration?.flat
        if (flatDuration != null && flatDuration > 0.0) {
            flatTimeTextView.text = dateFormatHelper.duration().format(flatDuration).formatted()
        } else {
            this.flatTimeLayout.visibility = View.GONE
        }

        // This check must come after all five duration blocks, because it reads the visibility
        // they just set. The times heading is hidden only when every duration row is gone, for
        // example when a track has no duration data at all.
        if (movingTimeLayout.visibility == View.GONE && trackingTimeLayout.visibility == View.GONE &&
            upHillTimeLayout.visibility == View.GONE && downHillTimeLayout.visibility == View.GONE &&
            flatTimeLayout.visibility == View.GONE) {
            timeTextview.visibility = View.GONE
        }

        // Speed rows follow the same rule as durations: null or non-positive hides the row. Unlike
        // the durations, no heading is hidden here when all five speed rows are gone.
        val averageSpeed: Double? = track.metrics?.speed?.average
        if (averageSpeed != null && averageSpeed > 0.0) {
            averageSpeedTextView.text = dateFormatHelper.speed().format(averageSpeed).text()
        } else {
            this.averageSpeedLayout.visibility = View.GONE
        }

        // The maximum speed comes from speed.max and is formatted with the same speed formatter as
        // the averages, through .text().
        val maxSpeed: Double? = track.metrics?.speed?.max
        if (maxSpeed != null && maxSpeed > 0.0) {
            maximumSpeedTextView.text = dateFormatHelper.speed().format(maxSpeed).text()
        } else {
            this.maximumSpeedLayout.visibility = View.GONE
        }

        val averageSpeedUphill: Double? = track.metrics?.speed?.upHill
        if (averageSpeedUphill != null && averageSpeedUphill > 0.0) {
            averageSpeedUphillTextView.text = dateFormatHelper.speed().format(averageSpeedUphill).text()
        } else {
            this.averageSpeedUphillLayout.visibility = View.GONE
        }

        val averageSpeedDownhill: Double? = track.metrics?.speed?.downHill
        if (averageSpeedDownhill != null && averageSpeedDownhill > 0.0) {
            averageSpeedDownhillTextView.text = dateFormatHelper.speed().format(averageSpeedDownhill).text()
        } else {
            this.averageSpeedDownhillLayout.visibility = View.GONE
        }

        val averageSpeedFlat: Double? = track.metrics?.speed?.flat
        if (averageSpeedFlat != null && averageSpeedFlat > 0.0) {
            averageSpeedFlatTextView.text = dateFormatHelper.speed().format(averageSpeedFlat).text()
        } else {
            this.averageSpeedFlatLayout.visibility = View.GONE
        }
    }

    // Un-handled Ooi types

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    /**
     * This is the only overload that takes a nullable argument. Like the others outside Track, it
     * does nothing, so the panel stays hidden.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(organization: Organization) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(tour: Tour) {
    }

    override fun handle(user: User) {
    }

    /**
     * Every empty overload exists only to satisfy OoiDetailedAction; the panel shows content only
     * for Track.
     */
    override fun handle(webcam: Webcam) {
    }
}
