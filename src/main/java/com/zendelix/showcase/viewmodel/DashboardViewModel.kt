/*
 * Backs a dashboard screen with four data sources: the user profile, the most recently modified
 * tour or track, a download counter and a banner. Each getter builds its source on first read,
 * calls start on it and caches it in a private field, so later reads return that same instance.
 * The refresh methods reload a source only if it has already been built. onCleared tears down
 * whichever sources exist. The latest-item source runs a tour query and then a track query and
 * keeps the newer result, while the banner source may log in first so it can add a session token
 * to the banner's button URL.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.chainCombineOptional
import com.zendelix.sdk.transformOptional
import com.zendelix.showcase.ooieditor.BroadcastLiveData
import com.zendelix.showcase.ooieditor.DownloadCounter
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.ActiveRecording

public class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stays null until user is first read, and onCleared only disposes it once it has been set.
     */
    private var userData: UserProfileLiveData? = null

    public val user: LiveData<User?>
        get() {
            // Returning the cached instance here means start runs only once for each ViewModel.
            userData?.let { return it }

            val application = getApplication<Application>()
            return UserProfileLiveData.get(application).also {
                it.start()
                userData = it
            }
        }

    private var latestTourData: BroadcastLiveData<OoiDetailed?>? = null

    public val latestTour: LiveData<OoiDetailed?>
        get() {
            latestTourData?.let { return it }

            val application = getApplication<Application>()
            // Covers both sync-manager reset actions plus create, update and delete of tracks and
            // tours; the wildcard id matches any item of that type.
            val broadcastFilters = arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
            )

            return LatestTourLiveData(application, broadcastFilters).also {
                it.start()
                latestTourData = it
            }
        }

    /**
     * Does nothing until latestTour has been read, because the field is still null.
     */
    public fun refreshLatestTour() {
        latestTourData?.load()
    }

    private var recordingData: DownloadCounter? = null

    /**
     * Returns the [DownloadCounter] object associated with this [DashboardViewModel].
     */
    public val recording: DownloadCounter
        get() {
            recordingData?.let { return it }

            val application = getApplication<Application>()
            return DownloadCounter.getInstance(application).also {
                it.start()
                recordingData = it
            }
        }

    private var rangerBannerData: BroadcastLiveData<ViewRangerBanner?>? = null

    public val rangerBanner: LiveData<ViewRangerBanner?>
        get() {
            rangerBannerData?.let { return it }

            val application = getApplication<Application>()
            return RangerBannerLiveData(application).also {
                it.start()
                rangerBannerData = it
            }
        }

    public fun refreshRangerBanner() {
        rangerBannerData?.load()
    }

    /**
     * Each source gets only the null-safe teardown call its type offers: dispose for the profile
     * and counter sources, release for the two broadcast sources.
     */
    override fun onCleared() {
        super.onCleared()
        userData?.dispose()
        latestTourData?.release()
        recordingData?.dispose()
        rangerBannerData?.release()
    }

    /**
     * [LiveData] for the most recently modified tour or track.
     */
    inner class LatestTourLiveData(application: Application, broadcastFilters: Array<IntentFilter>) :
        BroadcastLiveData<OoiDetailed?>(application, broadcastFilters) {

        /**
         * Each query is limited to one item, and the two requests run in sequence, so the track
         * query starts only after the tour query has finished.
         */
        override fun load() {
            // The builder stays unbuilt here because the active recording's id may still be
            // excluded from it; with no active recording nothing is excluded.
            val tracksBuilder = TracksRepositoryQuery.builder().count(1)
            var toursBuilder = ToursRepositoryQuery.builder().count(1)

            // The track that is currently being recorded is left out
            ActiveRecording(this@DashboardViewModel.getApplication<Application>()).ooiId?.let { tracksBuilder.excludeIds(it) }

            // Fetch one tour
            val tour = RepositoryManager.instance(this@DashboardViewModel.getApplication<Application>())
                .loadOois(toursBuilder.build())
                .transformOptional { it?.firstOrNull() }

            // Chain another request when the first one finished.
            tour.chainCombineOptional { _ ->
                // Fetch one track
                RepositoryManager.instance(this@DashboardViewModel.getApplication<Application>())
                    .loadOois(tracksBuilder.build())
                    .transformOptional { it?.firstOrNull() }
            }
                .async { publishNewer(it) }
        }

        /**
         * Either half of the pair, or the pair itself, can be null, and a missing item or
         * timestamp is replaced by an empty string before it is parsed.
         */
        private fun publishNewer(newestToursAndTracks: Pair<OoiDetailed?, OoiDetailed?>?) {
            val tour = newestToursAndTracks?.first
            val track = newestToursAndTracks?.second

            val tourUpdate = tour?.meta?.timestamp?.lastModifiedAt ?: ""
            val trackUpdate = track?.meta?.timestamp?.lastModifiedAt ?: ""

            val tourDate = TimestampUtils.millisFromIso8601Timestamp(tourUpdate)
            val trackDate = TimestampUtils.millisFromIso8601Timestamp(trackUpdate)

            // The comparison is strict, so a tour at 2000 ms beats a track at 1500 ms, while equal
            // times publish the track.
            value = if (tourDate > trackDate) tour else track
        }
    }

    /**
     * [LiveData] for the ViewRanger banner.
     */
    class RangerBannerLiveData(application: Application) :
        BroadcastLiveData<ViewRangerBanner?>(application) {

        override fun load() {
            sdk().communityX().incentives()
                .viewRangerBanner()
                .async { onBannerResult(it) }
        }

        /**
         * A null result, a null banner or an empty button URL publishes bannerData directly with
         * no login, and that value may be null.
         */
        private fun onBannerResult(banner: CommunityResult<ViewRangerBanner>?) {
            val bannerData = banner?.data
            if (bannerData?.buttonUrl.isNullOrEmpty()) {
                value = bannerData
            } else {
                // Login on the community api to get a special token
                sdk().communityX().user()
                    .autoLogin()
                    .async { onLoginResult(bannerData, it) }
            }
        }

        /**
         * Starting from null means a failed or missing login publishes null rather than a banner
         * without a token.
         */
        private fun onLoginResult(banner: ViewRangerBanner?, result: LoginResult?) {
            var resultBanner: ViewRangerBanner? = null

            if (result?.isSuccess == true) {
                // Adds the session token as a "token" query parameter on the existing URL, and the
                // banner is rebuilt through newBuilder with only the URL changed.
                val urlWithToken = Uri.parse(banner?.buttonUrl).buildUpon()
                    .appendQueryParameter("token", result.session?.token)
                    .build().toString()

                resultBanner = banner?.newBuilder()
                    ?.buttonUrl(urlWithToken)
                    ?.build()
            }

            value = resultBanner
        }
    }
}
