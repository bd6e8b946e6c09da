/*
 * Loads into live data the category tree chosen by a TreeType. TreeType maps each tree to the
 * OoiType it is built for, and fromOoiType maps an OoiType back to a tree. load picks the source
 * by type: favored sports for one type, the routing API for the two routing trees, and the
 * category API for the rest. The value is set asynchronously, except that it is cleared at once
 * when there is no type or no OoiType.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class CategoryTreeLiveData(
    application: Application,
    treeType: TreeType?
) : BroadcastLiveData<CategoryTree>(application) {

    enum class TreeType {

        FAVORED_SPORTS, ROUTING_TOUR_TREE, ROUTING_TRACK_TREE,
        EVENT_TREE,
        OFFER_TREE,
        STORY_TREE,
        LITERATURE_TREE,
        TOUR_TREE, TRACK_TREE,
        POI_TREE, GASTRONOMY_TREE,
        HUT_TREE,
        LODGING_TREE,
        SKIRESORT_TREE,
        CONDITION_TREE,
        FACILITY_TREE;

        /**
         * Only FAVORED_SPORTS has no OoiType. The routing trees share TOUR and TRACK with the
         * plain trees, so mapping ROUTING_TOUR_TREE to TOUR and back gives TOUR_TREE, not the
         * routing tree.
         */
        val ooiType: OoiType?
            get() = when (this) {
                FAVORED_SPORTS -> null
                TOUR_TREE, ROUTING_TOUR_TREE -> OoiType.TOUR
                TRACK_TREE, ROUTING_TRACK_TREE -> OoiType.TRACK
                POI_TREE -> OoiType.POI
                GASTRONOMY_TREE -> OoiType.GASTRONOMY
                CONDITION_TREE -> OoiType.CONDITION
                EVENT_TREE -> OoiType.EVENT
                LODGING_TREE -> OoiType.LODGING
                OFFER_TREE -> OoiType.OFFER
                STORY_TREE -> OoiType.STORY
                SKIRESORT_TREE -> OoiType.SKIRESORT
                LITERATURE_TREE -> OoiType.LITERATURE
                HUT_TREE -> OoiType.HUT
                FACILITY_TREE -> OoiType.FACILITY
            }

        companion object {

            @JvmStatic
            fun fromOoiType(ooiType: OoiType): TreeType? = when (ooiType) {
                OoiType.TOUR -> TOUR_TREE
                OoiType.TRACK -> TRACK_TREE
                OoiType.POI -> POI_TREE
                OoiType.GASTRONOMY -> GASTRONOMY_TREE
                OoiType.EVENT -> EVENT_TREE
                OoiType.LODGING -> LODGING_TREE
                OoiType.OFFER -> OFFER_TREE
                OoiType.LITERATURE -> LITERATURE_TREE
                OoiType.HUT -> HUT_TREE
                OoiType.FACILITY -> FACILITY_TREE
                OoiType.STORY -> STORY_TREE
                OoiType.SKIRESORT -> SKIRESORT_TREE
                OoiType.CONDITION -> CONDITION_TREE
                else -> null
            }
        }
    }

    val treeType = treeType

    override fun load() {

        when (treeType) {
            TreeType.FAVORED_SPORTS -> {
                oax.platformDataX().loadFavoredSports().async {
                    // Favored sports come as a bare category list, so they are wrapped in a tree
                    // with an empty id and title and TOUR as its type.
                    value =
                        it?.let { it -> CategoryTree.builder().id("").ooiType(OoiType.TOUR).title("").categories(it).build() }
                }
            }
            TreeType.ROUTING_TOUR_TREE -> {
                oax.routing().loadTree(OoiType.TOUR).async {
                    value = it
                }
            }
            TreeType.ROUTING_TRACK_TREE -> {
                oax.routing().loadTree(OoiType.TRACK).async {
                    value = it
                }
            }
            // No tree type means no tree, so value is cleared without any request.
            null -> value = null
            else -> {
                // For example, POI_TREE gives OoiType.POI, which is passed to the category API.
                val ooiType = treeType.ooiType
                // When the type has no OoiType, value is cleared and nothing is requested.
                if (ooiType == null) {
                    value = null
                    return
                }

                oax.category().loadTree(ooiType).async {
                    value = it
                }
            }
        }
    }


}
