/*
 * Turns a chosen tour action into a UI step for a ModuleFragment: execute switches on the constant
 * and mostly builds a screen and pushes it on the fragment's navigationDelegate, or shows a
 * dialog. Most branches need the ooi's id and quietly do nothing when ooi or its id is null. The
 * template and navigation branches first go through a membership check and the map listener, then
 * reuse an open "track_recorder" screen or push a new one.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Intent
import android.widget.Toast
import com.zendelix.framework.util.ConnectivityUtils2
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.BookmarkDialogFactory
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditTrackFragment
import com.zendelix.showcase.modules.TourEditorModule
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.trackrecorder.TrackRecorder

enum class LatestTourAction {
    ADD_TO_DONE_LIST,
    EDIT_TOUR,
    EDIT_TRACK,
    NAVIGATE_TO_TOUR_PLANNER,
    NAVIGATE_TO_TRACK_RECORDER,
    OPEN_OOI,
    SHARE_OOI,
    USE_AS_TEMPLATE,
    START_NAVIGATION;

    /**
     * ooi may be null; NAVIGATE_TO_TOUR_PLANNER and NAVIGATE_TO_TRACK_RECORDER ignore it, while
     * the other branches return early without feedback when it or its id is missing.
     */
    fun execute(fragment: ModuleFragment, ooi: OoiDetailed?) {
        when (this) {
            ADD_TO_DONE_LIST -> {
                val oid = ooi?.id ?: return

                // The dialog is tagged with the BOOKMARK action name, not this constant's name.
                fragment.showDialog(BookmarkDialogFactory.create(oid), VerboseAction.BOOKMARK.name)
            }
            EDIT_TOUR -> {
                val oid = ooi?.id ?: return
                val tourEditorFragment = TourEditorModule.newInstance(
                    oid,
                    TourEditorModule.TourEditorMode.EDIT_TOUR
                )

                fragment.navigationDelegate.push(tourEditorFragment, null)
            }
            EDIT_TRACK -> {
                val oid = ooi?.id ?: return
                val editTrackFragment = EditTrackFragment.newInstanceForId(
                    oid, EditTrackFragment.Origin.EDIT_TRACK
                )

                fragment.navigationDelegate.push(editTrackFragment, null)
            }
            NAVIGATE_TO_TOUR_PLANNER -> {
                fragment.navigationDelegate
                    .push(TourPlannerFragment.newInstance(), null)
            }
            NAVIGATE_TO_TRACK_RECORDER -> {
                // Only one "track_recorder" screen is pushed; if one is already present this
                // action does nothing at all.
                if (fragment.navigationDelegate.hasFragment("track_recorder")) return

                val recorderFragment =
                    TrackRecorderModuleFragment.newInstance(fragment.requireContext())

                fragment.navigationDelegate.push(recorderFragment, null)
            }
            OPEN_OOI -> {
                val oid = ooi?.id ?: return
                fragment.navigationDelegate
                    .push(DetailPageFragment.newInstance(oid, ooi.type), null)
            }
            SHARE_OOI -> {
                // The offline check runs before the null check, so an offline user gets the toast
                // even when ooi is null.
                if (ConnectivityUtils2.isOffline(fragment.requireContext())) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.alert_sharing_online,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    ooi ?: return
                    NavigationHelper.share(fragment, ooi)
                }
            }
            USE_AS_TEMPLATE, START_NAVIGATION -> {
                val oid = ooi?.id ?: return

                // The callback's flag is read as a boolean; when it is false the fragment
                // navigates back and no map or recorder work happens.
                MembershipGuard.whenUserPresent(fragment) { user ->
                    if (!user) {
                        NavigationHelper.navigateBack(fragment)
                        return@whenUserPresent
                    }

                    // Shows the ooi on the map, then opens the track recorder with it as template
                    val mapBoxFragment = fragment.mapListener
                    // With no map listener the safe call skips the marker and the recorder
                    // entirely.
                    mapBoxFragment?.requestInteraction {
                        val boxMarker = BoundingBoxUtils.markerOf(ooi)
                        it.addMarker(boxMarker)

                        // When this equals START_NAVIGATION the recorder gets NAVIGATION mode,
                        // otherwise TEMPLATE.
                        val templateMode = if (this == START_NAVIGATION) {
                            TrackRecorder.TemplateMode.NAVIGATION
                        } else {
                            TrackRecorder.TemplateMode.TEMPLATE
                        }

                        val recorderFragment =
                            TrackRecorderModuleFragment.newInstance(
                                fragment.requireContext(),
                                null,
                                templateMode,
                                oid,
                                false,
                                true
                            )

                        // The new fragment's arguments are copied into an Intent so an already
                        // open "track_recorder" screen can receive the same template data.
                        val intent = Intent()
                        recorderFragment.arguments?.let {
                            intent.putExtras(it)
                        }
                        // openExisting returning false means no such screen was reused, and only
                        // then is the freshly built recorder pushed.
                        if (!fragment.navigationDelegate
                                .openExisting("track_recorder", intent)
                        )
                            fragment.navigationDelegate
                                .push(recorderFragment, null)
                    }
                }
            }
        }
    }
}
