/*
 * Builds a "my contents" list under one header. Each button's tap sends a MyPageAction to the
 * listener, and an async count fills the button's label through updateCountLabel. Plans and tours
 * both come from the tours repository, split by whether a tour carries Label.PLAN. bind adds
 * facility and download buttons for a signed-in user and removes them again when the user is null.
 * buttonCount tracks how many trailing children bind owns, so the buttons added in the constructor
 * are never removed.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.content.MyPageButtonContainer
import com.zendelix.showcase.framework.icons.MembershipHelper
import com.zendelix.showcase.features.FeatureToggles
import com.zendelix.showcase.ooieditor.DownloadStatistics
import com.zendelix.showcase.support.MembershipGuard

class MyPageLibraryAdditionalButtonsView : MyPageButtonContainer, MyPageSection {

    private var listener: MyPageActionListener? = null
    /**
     * Counts only the buttons bind appended, which sit after the constructor's buttons. It stops
     * bind from adding them twice and sets how many children to strip on sign-out.
     */
    private var buttonCount = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initButtons()
    }

    private fun initButtons() {
        val repositoryManager = RepositoryManager.instance(context)
        // Forced visible so the section shows even before any count arrives.
        visibility = View.VISIBLE

        addHeader(R.string.community_myContents, showHorizontalDivider = false, bulletView = true)

        val tracksButton = addButton(
            R.string.community_myTracks,
            com.zendelix.alpenverein.R.drawable.ic_menu_record_selected_24dp
        )
        tracksButton.setOnClickListener {
            onTracksClicked(this, it)
        }
        // Each count query below runs asynchronously; its callback rewrites that button's label
        // when the result comes back, with null shown as 0.
        repositoryManager.tracks
            .countRequest
            .async {
                updateTracksCount(this, tracksButton, it)
            }

        val plansButton = addButton(R.string.myPlans, com.zendelix.alpenverein.R.drawable.ic_tourplanner_24dp)
        plansButton.setOnClickListener {
            onPlansClicked(this, it)
        }
        // Plans are tours having Label.PLAN; the tours button below counts those not having it, so
        // the two queries split tours by that label.
        repositoryManager.tours
            .loadTourCount(ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null)
            .async {
                updatePlansCount(this, plansButton, it)
            }

        val toursButton = addButton(R.string.myTours, com.zendelix.alpenverein.R.drawable.ic_tour_uni_24dp)
        toursButton.setOnClickListener {
            onRoutesClicked(this, it)
        }
        repositoryManager.tours
            .loadTourCount(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null)
            .async {
                updateRoutesCount(this, toursButton, it)
            }

        // The baskets button is added only when the community__enabled resource is false;
        // otherwise no baskets button, listener or count query exists.
        val basketCollectionEnabled = !context.resources.getBoolean(R.bool.community__enabled)
        if (basketCollectionEnabled) {
            val basketsButton = addButton(R.string.ownLists, com.zendelix.alpenverein.R.drawable.ic_list_24dp)
            basketsButton.setOnClickListener {
                onBasketsClicked(this, it)
            }
            repositoryManager.baskets
                .countRequest
                .async {
                    updateBasketsCount(this, basketsButton, it)
                }
        }

        val poisButton = addButton(
            R.string.community_myPois,
            com.zendelix.alpenverein.R.drawable.ic_marker_alt_24dp
        )
        poisButton.setOnClickListener {
            onPoisClicked(this, it)
        }
        repositoryManager.pois
            .countRequest
            .async {
                updatePoisCount(this, poisButton, it)
            }

        val imagesButton = addButton(
            R.string.community_myImages,
            com.zendelix.alpenverein.R.drawable.ic_image_24dp
        )
        imagesButton.setOnClickListener {
            onImagesClicked(this, it)
        }
        repositoryManager.images
            .countRequest
            .async {
                updateImagesCount(this, imagesButton, it)
            }

        val conditionsButton = addButton(
            R.string.currentConditions,
            com.zendelix.alpenverein.R.drawable.ic_current_condition_24dp
        )
        conditionsButton.setOnClickListener {
            onConditionsClicked(this, it)
        }
        repositoryManager.conditions.countRequest
            .async {
                updateConditionsCount(this, conditionsButton, it)
            }
    }

    private fun onTracksClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_TRACKS)
    }
    /**
     * Each update callback passes the view itself as buttons and delegates to updateCountLabel, so
     * all buttons share one label format.
     */
    private fun updateTracksCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onPlansClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_PLANS)
    }
    private fun updatePlansCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onRoutesClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_ROUTES)
    }
    private fun updateRoutesCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onBasketsClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_BASKETS)
    }
    private fun updateBasketsCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        // Shows the reported count. A null count gives 0.
        buttons.updateCountLabel(button, count)
    }

    private fun onPoisClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_POIS)
    }
    private fun updatePoisCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onImagesClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_IMAGES)
    }
    private fun updateImagesCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onConditionsClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_CONDITIONS)
    }
    private fun updateConditionsCount(
        buttons: MyPageLibraryAdditionalButtonsView,
        button: SelectionButton,
        count: Int?
    ) {
        buttons.updateCountLabel(button, count)
    }

    // MARK: MyPageSection

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user != null) {
            // Zero means bind has not yet added its buttons. Repeated binds with a user add
            // nothing more. If neither condition below held, it stays zero and a later bind checks
            // again.
            if (buttonCount == 0) {
                // Needs both the dms__enabled resource and the user's FACILITY permissions to
                // include CREATE_OF.
                if (resources.getBoolean(R.bool.dms__enabled) &&
                    MembershipHelper.permissionsOf(user, OoiType.FACILITY).contains(Permission.CREATE_OF)
                ) {
                    val facilityLocationsButton =
                        addButton(R.string.my_facility, com.zendelix.alpenverein.R.drawable.ic_guidepost_24dp)
                    facilityLocationsButton.setOnClickListener {
                        onFacilityLocationsClicked(this, it)
                    }
                    RepositoryManager.instance(facilityLocationsButton.context)
                        .facilities
                        .countRequest
                        .async {
                            updateFacilitiesCount(this, facilityLocationsButton, it)
                        }
                    // Incremented right after adding, so the removal loop counts this button.
                    ++buttonCount
                }

                // Downloads need offline__enabled plus any one of: being online, the user having
                // offline storage, or destination_app__enabled.
                if (resources.getBoolean(R.bool.offline__enabled)) {
                    if (FeatureToggles.isOnline(context)
                        || MembershipGuard.hasOfflineStorage(user)
                        || resources.getBoolean(R.bool.destination_app__enabled)
                    ) {
                        val downloadsButton = addButton(
                            R.string.my_downloads,
                            com.zendelix.alpenverein.R.drawable.ic_download_24dp
                        )
                        downloadsButton.setOnClickListener {
                            onDownloadsClicked(this, it)
                        }
                        // Unlike the other counts, this one is read synchronously from
                        // DownloadStatistics when the button is added, and it is not refreshed
                        // later.
                        updateCountLabel(downloadsButton, DownloadStatistics.count(downloadsButton.context))
                        ++buttonCount
                    }
                }
            }
        } else {
            // Removes one trailing child per counted button. Example: buttonCount 2 with 10
            // children removes children 9 and 8. The childCount check stops the loop on an empty
            // container.
            while (buttonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                --buttonCount
            }
            // Resets the counter even if the loop stopped early because no children were left.
            buttonCount = 0
        }
    }

    private fun onFacilityLocationsClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
    }
    private fun updateFacilitiesCount(buttons: MyPageLibraryAdditionalButtonsView, button: SelectionButton, count: Int?) {
        buttons.updateCountLabel(button, count)
    }

    private fun onDownloadsClicked(buttons: MyPageLibraryAdditionalButtonsView, view: View) {
        buttons.listener?.onMyPageAction(MyPageAction.OPEN_DOWNLOADS)
    }

    // MARK: -

    private fun updateCountLabel(button: SelectionButton, count: Int?) {
        // Example: count 5 gives text "5" and the plural form for 5; a null count gives "0" and
        // the plural form for 0.
        val countText = if (count == null) {
            "0"
        } else {
            "$count"
        }
        button.setCount(
            countText,
            TextBuilder.plural(button.context, R.plurals.entry_quantity, count ?: 0)
                .build()
        )
    }
}
