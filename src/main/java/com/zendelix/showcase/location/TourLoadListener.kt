package com.zendelix.showcase.location

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.ooieditor.TourLiveData
import com.zendelix.showcase.viewmodel.MapViewModel

private class TourLoadListener(
    private val tourLiveData: TourLiveData<Tour>,
    private val viewModel: TourPlannerViewModel,
) : (Tour?) -> Unit {

    override fun invoke(tour: Tour?) {
        // If no tour has been loaded yet, prepare the view model, load missing ooi-snippets,
        // and cache bounding box for later map zoom.
        if (tourLiveData.value == null) {
            if (tour == null) {
                viewModel.statusLiveData.value = MapViewModel.TrackLoadingState.ERROR
            } else {
                viewModel.selectCategoryForTour()
                viewModel.updateSegmentInputType()

                val ooiIds = viewModel.ooiSnippets.mapNotNull { it.id }
                val missingIds = tour.path?.segments
                    ?.mapNotNull { it?.meta?.ooi?.id }
                    ?.filterNot { it in ooiIds }

                if (missingIds?.isNotEmpty() == true) {
                    // Load ooi-snippets for all missing ooi-infos and update tour once done.
                    // Post-pone map-zoom until in callback.
                    tourLiveData.oa().contents()
                        .loadOoiSnippets(missingIds)
                        .async { snippets -> onSnippetsLoaded(viewModel, tour, tourLiveData, snippets) }

                    // Returning skips setting tourLiveData here; onSnippetsLoaded sets it once
                    // snippets arrive, so observers get the tour with snippets.
                    return
                } else {
                    viewModel.statusLiveData.value = MapViewModel.TrackLoadingState.IDLE

                    // Save bounding box for later map zoom
                    viewModel.loadingEventLiveData.value = MapViewModel.BoundingBoxState(tour.bbox)
                }
            }
        }
        // Reached when a tour was already loaded, on a null tour after the error state, or when no
        // snippets were missing.
        tourLiveData.value = tour
    }

    private companion object {
        fun onSnippetsLoaded(
            viewModel: TourPlannerViewModel,
            tour: Tour,
            tourLiveData: TourLiveData<Tour>,
            snippetsResult: List<OoiSnippet>?
        ) {
            // A null result adds no snippets but still clears the loading state.
            snippetsResult?.let { viewModel.ooiSnippets.addAll(it) }
            viewModel.statusLiveData.value = MapViewModel.TrackLoadingState.IDLE

            // Save bounding box for later map zoom
            viewModel.loadingEventLiveData.value = MapViewModel.BoundingBoxState(tour.bbox)

            // Update tour with snippets in hand
            val tour2 = viewModel.tourHolder?.value ?: tour
            // Prefers the view model's held tour, falling back to the passed tour when tourHolder
            // or its value is null.
            tourLiveData.value = tour2
        }
    }
}
