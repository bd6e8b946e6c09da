/*
 * Shows the user's personal page, switching between a logged-in layout and a logged-out layout and
 * keeping both in step with the user and with community sync. onCreateView finds the views and
 * collects the section views. onActivityCreated starts observing the view model, and every user
 * value reaches bindUser. bindUser shows one of the two layouts, adds the list child fragments and
 * pushes the user and sync status into each section. Between onResume and onPause the fragment
 * also listens for sync status. onStatusChanged uses that status to enable or disable the refresh
 * controls and to drive a single shared snackbar. Logout runs through a confirmation dialog tagged
 * "logout_dialog", which then adds a child LogoutFragment.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.alpenverein.R
import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.ConnectivityUtils2
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.viewmodel.DashboardViewModel
import com.zendelix.showcase.community.authentication.LogoutFragment
import com.zendelix.showcase.community.incentives.IncentivesListener
import com.zendelix.showcase.community.incentives.IncentivesView
import com.zendelix.showcase.community.latesttour.LatestTourAction
import com.zendelix.showcase.community.latesttour.LatestTourListener
import com.zendelix.showcase.community.latesttour.LatestTourView
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.content.snippet.SnippetConfig
import com.zendelix.showcase.content.snippet.SnippetHeaderFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.framework.AdMobUtils
import com.zendelix.showcase.framework.AppLog
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceLookup
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.FeatureToggles
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.showcase.trackrecorder.ActiveRecording
import java.util.ArrayList

/**
 * The fragment acts as the listener for its sections, its child snippet fragments and its dialogs.
 * The user field is written only by bindUser, and onStatusChanged, updateProfileLink and
 * onMyPageAction read it back later.
 */
class MyPageModule : ModuleFragment(), Observer<Any?>, RepositoryManager.SyncStatusListener, LogoutFragment.LogoutListener, IncentivesListener, LatestTourListener, MyPageActionListener, SnippetListFragment.SnippetClickListener, SnippetConfig.SnippetConfigListener, SnippetHeaderFragment.OnSeeAllListener, KnowledgePageSliderDialog.Callback, TransitionNames.SharedElementsHost, AlertDialogFragment.ChoiceDialogListener {

    /**
     * Created in onCreate, before any view exists, so that onActivityCreated can observe its user,
     * latestTour, rangerBanner and recording values.
     */
    private lateinit var viewModel: DashboardViewModel

    /**
     * Built once in onCreate and passed to every section in updateCards.
     */
    private lateinit var formatter: DateFormatHelper

    private var toolbar: Toolbar? = null

    /**
     * Filled in onCreateView with the MyPageSection views of the content container first, then
     * those of the header container. updateCards and getSharedElements walk it in that order.
     */
    private var mypageViews: MutableList<MyPageSection>? = null

    /**
     * These are given to AdMobUtils only when bindUser receives a non-null user.
     */
    private var adMobViews: MutableList<AdMobView>? = null

    private var incentivesView: IncentivesView? = null

    private var latestTourView: LatestTourView? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var contentContainer: ViewGroup? = null

    private var loadingStateView: LoadingStateView? = null

    private var logoutButton: View? = null

    private var synchronizeButton: View? = null

    private var publicProfileLink: TextView? = null

    private var loginButton: StandardButton? = null

    private var communityHeader: ImageView? = null

    private var userGroupView: View? = null

    /**
     * One snackbar is reused for all sync messages. showSnackbar updates it in place, and
     * dismissSnackbar clears it so that the next call builds a new one.
     */
    private var snackbar: Snackbar? = null

    /**
     * Set when the user taps "show less" on the running-sync snackbar. It hides that snackbar on
     * later status changes until requestSync resets it.
     */
    private var showLessDismissed = false

    /**
     * Holds the last user given to bindUser, and null means logged out. It selects the branch in
     * onStatusChanged and decides between the profile link and the login button.
     */
    private var user: User? = null

    private var loggedInLayout: NestedScrollView? = null

    private var loggedOutLayout: NestedScrollView? = null

    /**
     * Assigned in onCreateView. Every lookup uses !!, so finding a view before the view is created
     * would throw.
     */
    private var binding: ViewFinder? = null

    /**
     * The fragment is registered as an observer only for viewModel.user, so every value reaching
     * here is a User or null, and the cast relies on that.
     */
    override fun onChanged(o: Any?) {
        bindUser(o as User?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the model to this fragment rather than to the activity.
        viewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        formatter = DateFormatHelper.getFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ViewFinder.inflate(R.layout.fragment_my_page_module, inflater, container)

        toolbar = binding!!.find(R.id.toolbar)
        setupToolbar(toolbar)

        loadingStateView = binding!!.find(R.id.loading_state)
        // The view stays busy until bindUser sets it back to idle.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        loggedInLayout = binding!!.find(R.id.layout_logged_in)

        swipeRefreshLayout = binding!!.find(R.id.swipe_refresh_layout)
        // SwipeRefreshLayout measures this distance in pixels, so a refresh needs a pull of 600
        // pixels.
        swipeRefreshLayout?.setDistanceToTriggerSync(600)

        // Pull-to-refresh stays off until bindUser has a non-null user. Both the pull gesture and
        // the synchronize button go through requestSync.
        swipeRefreshLayout?.isEnabled = false
        swipeRefreshLayout?.setOnRefreshListener { requestSync() }

        mypageViews = ArrayList()
        adMobViews = ArrayList()
        contentContainer = binding!!.find(R.id.content_container)
        // The type checks do not exclude each other, so one view can be registered in several
        // roles. For the latest tour and incentives views, only the last match is kept.
        contentContainer?.let {
            BitmapUtils.getChildViews(it)?.iterator()?.forEach { v ->
                if (v is MyPageSection) {
                    mypageViews?.add(v)
                    v.setListener(this)
                }
                if (v is AdMobView) {
                    adMobViews?.add(v)
                }
                if (v is LatestTourView) {
                    latestTourView = v
                    latestTourView!!.setListener(this)
                }
                if (v is IncentivesView) {
                    incentivesView = v
                    v.setListener(this)
                }
            }
        }

        // Only MyPageSection views are taken from the header, so ad, tour or incentive views
        // placed there receive no updates.
        binding!!.find<ViewGroup>(R.id.content_header_container)?.let { header ->
            BitmapUtils.getChildViews(header)?.iterator()?.forEach { v ->
                if (v is MyPageSection) {
                    mypageViews?.add(v)
                    v.setListener(this)
                }
            }
        }

        userGroupView = binding!!.find(R.id.view_usergroup)
        // Disabled here and enabled again only by onStatusChanged, once a user is present and no
        // sync is running.
        userGroupView?.isEnabled = false

        publicProfileLink = binding!!.find(R.id.user_public_profile_link)
        loginButton = binding!!.find(R.id.my_page_login_button)
        updateProfileLink()
        synchronizeButton = binding!!.find(R.id.button_synchronize)
        synchronizeButton?.setOnClickListener { requestSync() }

        val createListButton: StandardButton? = binding!!.find(R.id.button_create_list)
        createListButton?.setOnClickListener { onMyPageAction(MyPageAction.CREATE_BASKET) }

        // The button is hidden only when the feature toggle is off and the user is not pro. For
        // example, toggle off with a pro user leaves it visible, toggle off with a non-pro user
        // hides it, and toggle on shows it for everyone.
        MembershipGuard.whenProUserPresent(this) { isProUser: Boolean ->
            createListButton?.visibility = if (!FeatureToggles.isEnabled(requireContext()) && !isProUser) View.GONE else View.VISIBLE
        }
        // Kept invisible until setLoading(false) runs in bindUser.
        contentContainer?.visibility = View.INVISIBLE

        logoutButton = binding!!.find(R.id.my_page_logout)
        // The password page of the logged-in user, named by the session.
        binding!!.find<View>(R.id.my_page_change_password).setOnClickListener {
            (oa.communityX().user() as? CommunityUserApi)?.activeSession?.let { navigator?.open(PasswordChangeModule.createResetPassword(oa, it.token), null) }
        }

        loggedOutLayout = binding!!.find(R.id.layout_logged_out)
        communityHeader = binding!!.find(R.id.my_page_community_header)

        // Tablets that are not using the tablet layout get no community header.
        if (DeviceUtils.isTablet(requireContext()) && !DeviceUtils.isTabletLayout(requireActivity())) {
            communityHeader?.visibility = View.GONE
        }

        binding!!.find<StandardButton>(R.id.button_sign_in)?.setOnClickListener { onMyPageAction(MyPageAction.OPEN_LOGIN) }

        val registerButton: StandardButton? = binding!!.find(R.id.button_register)
        registerButton?.setOnClickListener {
            // Registration needs a connection. When offline, an untagged alert is shown, which
            // onDialogResult ignores.
            if (!ConnectivityUtils2.isOffline(registerButton.context)) {
                onMyPageAction(MyPageAction.OPEN_REGISTER)
            } else {
                showDialog(AlertDialogFragment.builder()
                        .message(getString(R.string.no_internet_connect))
                        .positiveButton(getString(R.string.ok)).build(), null)
            }
        }

        // The callback replaces the register button text with the value ResourceLookup supplies
        // for this wording key.
        ResourceLookup.withWording(requireContext(), "customer_wording__already_registered") { value -> registerButton?.text = value }

        // See all benefits
        val benefitsButton: StandardButton? = binding!!.find(R.id.button_see_all_benefits)
        // When destination_app__enabled is true the benefits button is hidden. Otherwise it opens
        // the community portal page in a web module, or shows an offline alert when there is no
        // connection.
        if (benefitsButton?.resources?.getBoolean(R.bool.destination_app__enabled) == true) {
            benefitsButton.visibility = View.GONE
        } else {
            benefitsButton?.setOnClickListener {
                if (!ConnectivityUtils2.isOffline(benefitsButton.context)) {
                    val url = OAX(benefitsButton.context).projectX().portalPageUrl(ProjectModuleX.PortalPage.COMMUNITY)
                    navigationDelegate.navigateTo(WebModuleFragment.newInstance(url, benefitsButton.resources.getString(R.string.community)), null) // No shared element

                } else {
                    showDialog(AlertDialogFragment.builder()
                            .message(getString(R.string.no_internet_connect))
                            .positiveButton(getString(R.string.ok))
                            .build(), null)
                }
            }
        }
        updateProfileLink()
        applyWindowInsets(contentContainer)
        return binding!!.root
    }

    override fun onResume() {
        super.onResume()
        // The current status is replayed right after registering because changes made while paused
        // were not delivered. Registration is paired with the unregister call in onPause.
        RepositoryManager.instance(context).registerSyncStatusListener(this)
        onStatusChanged(SyncAuthority.COMMUNITY,
                RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
    }

    override fun onPause() {
        super.onPause()
        // From here until onResume, status changes are not received, and onResume catches up on
        // them.
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onDestroyView() {
        // Dismissing clears the snackbar field before the view goes away, so after the view is
        // recreated showSnackbar anchors a new snackbar to the new view.
        dismissSnackbar()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Content stays hidden behind the loading view until the first user value arrives through
        // onChanged and bindUser.
        setLoading(true)

        viewModel.user.observe(safeViewLifecycleOwner, this)

        viewModel.latestTour.observe(safeViewLifecycleOwner, Observer { tour ->
            if (latestTourView != null) latestTourView!!.update(oa, OAGlide.with(this), DateFormatHelper.getFormatter(requireContext()), tour)
        })

        viewModel.rangerBanner.observe(safeViewLifecycleOwner, Observer { viewRangerBanner: ViewRangerBanner? ->
            if (incentivesView != null) {
                incentivesView!!.update(oa, OAGlide.with(this), DateFormatHelper.getFormatter(requireContext()), viewRangerBanner)
            }
        })

        // While the recording state has entries, logout asks with alert_signout and Yes/No
        // buttons. Otherwise it uses alert_signout_basic with OK/Cancel. Both dialogs share the
        // "logout_dialog" tag, so onDialogResult handles them the same way.
        viewModel.recording.observe(safeViewLifecycleOwner, { state ->
            if (state.count() > 0) {
                bindLogoutClick(false)
            } else {
                bindLogoutClick(true)
            }
        })
    }

    /**
     * Can run many times, once for each user value. The child fragments are guarded by container
     * or tag lookups, so repeated calls do not add them twice. The sync state is replayed
     * afterwards so that controls and cards match the new user.
     */
    fun bindUser(user: User?) {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        val rm = RepositoryManager.instance(context)
        setLoading(false)
        // False when either the user or its membership is null.
        val isProUser = user?.membership?.isProUser ?: false
        if (user != null) {
            // Show ads only if user available
            adMobViews?.let { AdMobUtils.showAdMobViews(context, isProUser, it) }
        }
        // For example, a null user with community enabled shows the logged-out layout. A null user
        // with community disabled still gets the logged-in layout and its lists, while the sync
        // controls below stay hidden.
        if (user == null && resources.getBoolean(R.bool.community__enabled)) {
            loggedInLayout?.visibility = View.GONE
            loggedOutLayout?.visibility = View.VISIBLE
        } else {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE
            addRecentlyViewed()
            addBasketLists()
            addMediaTeaser()
        }

        // The field must be set before the onStatusChanged and updateCards calls below, because
        // onStatusChanged and updateProfileLink read this.user and not the parameter.
        if (user == null) {
            this.user = null
            synchronizeButton?.visibility = View.GONE
            swipeRefreshLayout?.isEnabled = false
        } else {
            this.user = user
            synchronizeButton?.visibility = View.VISIBLE
            swipeRefreshLayout?.isEnabled = true
        }
        onStatusChanged(SyncAuthority.COMMUNITY, rm.getSyncStatus(SyncAuthority.COMMUNITY))
        updateCards(user, rm.getSyncStatus(SyncAuthority.COMMUNITY))
    }

    override fun onDialogResult(dialogFragment: AlertDialogFragment, which: Int) {
        // Results that arrive after the fragment is no longer alive are dropped.
        if (!FragmentUtils.isAlive(this)) return

        // Only the logout dialog is handled. A positive answer shows the loading view and adds
        // LogoutFragment under "logout_fragment". While that fragment exists, onStatusChanged
        // returns early, until onLogoutFinished removes it.
        if ("logout_dialog" == dialogFragment.tag) {
            dialogFragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dismissSnackbar()
                setLoading(true)
                childFragmentManager.beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit()
            }
        }
    }

    override fun onSnippetConfigClicked(fragment: SnippetConfig) {
        // The media teaser opens the image action instead of the generic snippet navigation.
        if ("media_gallery_teaser" == fragment.tag) {
            onMyPageAction(MyPageAction.OPEN_IMAGES)
        } else {
            NavigationHelper.pushSnippetConfig(this, fragment)
        }
    }

    override fun onSeeAllClick(fragment: SnippetHeaderFragment) {
        NavigationHelper.pushSnippetHeader(this, fragment)
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.openSnippet(fragment, snippet)
    }

    /**
     * Has three outcomes: a running sync locks the controls and shows progress, an idle sync with
     * a user reports pending objects or errors, and an idle sync without a user clears everything.
     */
    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        if (authority != SyncAuthority.COMMUNITY) return
        // Calls from a thread other than the main thread are ignored rather than posted to it.
        if (Looper.myLooper() != Looper.getMainLooper()) return
        // While logout is in progress, status changes are ignored.
        if (childFragmentManager.findFragmentByTag("logout_fragment") != null) return
        var syncSnackbar: Snackbar? = null

        // Sync would be in progress
        if (syncStatus.isRunning && !(syncStatus.queriedRepositories.size == 1 && syncStatus.queriedRepositories[0] == Repository.Type.BUDDY_BEACON)) {
            // During a sync the logged-in layout is forced visible and every refresh control is
            // disabled, so a second sync cannot start.
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false
            synchronizeButton?.isEnabled = false
            userGroupView?.isEnabled = false

            // The progress snackbar names the repository currently syncing, and its "show less"
            // action hides it until the next requestSync.
            if (!showLessDismissed) {
                syncSnackbar = showSnackbar(syncMessage(syncStatus.currentRepository), true)
                syncSnackbar?.setAction(R.string.showLess) {
                    showLessDismissed = true
                    dismissSnackbar()
                }
                DeviceUtils.styleSnackbar(syncSnackbar, 1)
            }
            user?.let {
                updateCards(it, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
            }
        } else if (user != null) {
            swipeRefreshLayout?.isEnabled = true
            synchronizeButton?.isEnabled = true
            userGroupView?.isEnabled = true
            val syncError = syncStatus.syncError
            if (syncError == null) {
                // The count drops by one while a recording is active. For example, 3 unsynced
                // objects with an active recording gives a message for 2, and 1 with a recording
                // gives 0, which dismisses the snackbar.
                var unsyncedObjects = syncStatus.unsyncedObjectIdsCount
                val activeRecording = ActiveRecording(requireContext())
                // Remove one object if we have an active recording
                if (activeRecording.isActive) unsyncedObjects--
                if (unsyncedObjects > 0 && user != null) {
                    val message = TextBuilder.Factory.plural(requireContext(), R.plurals.sync_pending_element_quantity, unsyncedObjects).build()
                    syncSnackbar = showSnackbar(message, false)
                    syncSnackbar?.setAction(R.string.view) {
                        navigationDelegate.navigateTo(SyncQueueModule.newInstance(), null) // No shared element
                    }
                } else {
                    dismissSnackbar()
                }

                // The latest tour and the ranger banner are refreshed only after a sync that
                // finished without an error.
                updateCards(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
                viewModel.refreshLatestTour()
                viewModel.refreshRangerBanner()
            } else {
                // An error with a user message shows a retry snackbar and refreshes the cards. An
                // error without a message only dismisses the snackbar.
                val message = syncError?.userErrorMessage(context)
                if (message != null) {
                    syncSnackbar = showSnackbar(message, false)
                    DeviceUtils.styleSnackbar(syncSnackbar, 3)
                    syncSnackbar?.setAction(R.string.action_try_reload) { requestSync() }
                    updateCards(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
                } else {
                    dismissSnackbar()
                }
            }
        } else {
            // With no user and no running sync, pull-to-refresh is stopped and disabled, and the
            // snackbar is removed.
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false
            dismissSnackbar()
        }
    }

    override fun onMyPageAction(action: MyPageAction) {
        // The action receives the current user, which may be null, together with the shared
        // elements collected from the sections.
        action.open(this, user, getSharedElements())
    }

    /**
     * Only the three scroll actions map to a view id, and every other action leaves id at 0 and
     * logs a warning.
     */
    fun scrollToSection(action: MyPageAction) {
        var id = 0
        when (action) {
            MyPageAction.SCROLL_TO_BASKETS -> id = R.id.my_page_own_lists_container
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> id = R.id.my_page_lower_additional_buttons_view
            MyPageAction.SCROLL_TO_MEDIA -> id = R.id.my_page_media_gallery_teaser
            else -> {
            }
        }
        if (id == 0) {
            AppLog.warn(this.javaClass.name, "Action is not implemented yet or action is not a scroll action!")
        } else {
            // The target is scrolled to 20dp below the top of the logged-in layout. For example, a
            // view at top 800px on a density of 2 gives a padding of 40, so the layout scrolls to
            // 760.
            binding?.find<View>(id)?.let {
                val padding = DimensionUtils.dpToPx(requireContext(), 20f)
                loggedInLayout?.smoothScrollTo(0, it.top - padding)
            }
        }
    }

    /**
     * Gathers pairs from each section that is itself a shared-element host, in mypageViews order,
     * and passes the extras on. Before onCreateView it returns an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val pairs: MutableList<Pair<View, String>> = ArrayList()
        mypageViews?.iterator()?.forEach { child ->
            if (child is TransitionNames.SharedElementsHost) {
                val elements: List<Pair<View, String>>? = child.getSharedElements(*extras)
                if (elements != null) pairs.addAll(elements)
            }
        }
        return pairs
    }

    override fun onLatestTourAction(action: LatestTourAction, ooi: OoiDetailed?) {
        action.execute(this, ooi)
    }

    override fun onLogoutFinished(fragment: LogoutFragment, result: LogoutResult?) {
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        // Once the fragment is gone, onStatusChanged stops returning early.
        if (!FragmentUtils.isAlive(this)) return
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }


    /**
     * Toggles between the content and the loading animation.
     * @param loading true hides content and starts loading animation
     */
    private fun setLoading(loading: Boolean) {
        // Does nothing if either view has not been found yet, as is the case before onCreateView.
        if (contentContainer != null && loadingStateView != null) {
            if (loading) {
                contentContainer!!.visibility = View.INVISIBLE
                loadingStateView!!.setState(LoadingStateView.State.BUSY)
            } else {
                contentContainer!!.visibility = View.VISIBLE
                loadingStateView!!.setState(LoadingStateView.State.IDLE)
            }
        }
    }


    /**
     * Replaces the logout click listener on each call, so the most recent recording state decides
     * which confirmation dialog is shown.
     */
    private fun bindLogoutClick(setPositiveTextToOK: Boolean) {
        if (setPositiveTextToOK) {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.builder().message(resources.getString(R.string.alert_signout_basic))
                        .positiveButton(getString(R.string.ok))
                        .negativeButton(getString(R.string.cancel)).build(), "logout_dialog")
            }
        } else {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.builder().message(resources.getString(R.string.alert_signout))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no)).build(), "logout_dialog")
            }
        }
    }

    private fun requestSync() {
        // Resetting the flag lets the running-sync snackbar appear again for this sync.
        showLessDismissed = false
        // A toast warns when image sync over mobile data is off and no Wi-Fi is available. The
        // sync is requested in either case.
        if (!(RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
                        || ConnectivityUtils.isWifiAvailable(requireContext()))) {
            val info = Toast.makeText(context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG)
            // The toast is centred horizontally and placed 120dp above the bottom edge.
            info.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, DimensionUtils.dpToPx(requireContext(), 120f))
            info.show()
        }
        RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
    }

    /**
     * The fragment is found by container id rather than by tag, and replace puts it into the empty
     * recently-viewed container.
     */
    private fun addRecentlyViewed() {
        if (!FragmentUtils.isAlive(this)) return
        val recentlyViewed: Fragment? = childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container)
        if (recentlyViewed == null) {
            val config = SnippetConfig.builder()
                    .title(getString(R.string.recentlyViewed))
                    .showHeader(true)
                    .autoHideIfEmpty(true)
                    .setList(SnippetListFragment.builder()
                            .mode(5)
                            .backgroundColorRes(R.color.oa_gray_background)
                            .orientation(RecyclerView.HORIZONTAL)
                            .basketId(BasketId.RECENTLY_VIEWED.localId))
                    .build()
            childFragmentManager.beginTransaction()
                    .replace(R.id.my_page_recently_viewed_container, config)
                    .commit()
        }
    }

    /**
     * Adds three list fragments, each only when its tag is missing, so repeated bindUser calls
     * leave existing ones in place. They are the fixed system lists, the user's own lists and the
     * starred lists.
     */
    private fun addBasketLists() {
        if (!FragmentUtils.isAlive(this)) return
        var customBasketConfig: Fragment? = childFragmentManager.findFragmentByTag("system_lists")
        if (customBasketConfig == null) {
            // The system lists are a fixed pair of local basket ids: DEFAULT and MY_MAP.
            val dataSource = IdListDataSource(listOf(BasketId.DEFAULT.localId, BasketId.MY_MAP.localId))
            val config = SnippetConfig.builder()
                    .title(getString(R.string.community_myCollections))
                    .showHeader(true)
                    .autoHideIfEmpty(false)
                    .maxItems(7)
                    .setList(SnippetListFragment.builder()
                            .mode(11)
                            .backgroundColorRes(R.color.oa_white)
                            .orientation(RecyclerView.VERTICAL)
                            .dropActionMenus()
                            .itemsClickable(true, false)
                            .swipeToRefresh(false)
                            .enableAds(false)
                            .withDataSource(dataSource))
                    .build()
            childFragmentManager.beginTransaction()
                    .add(R.id.my_page_system_lists_container, config, "system_lists")
                    .commit()
        }
        // The same variable is reused for each tag lookup.
        customBasketConfig = childFragmentManager.findFragmentByTag("own_lists")
        if (customBasketConfig == null) {
            // The own lists combine the fixed DONE and PLANNED baskets with a query over all
            // baskets whose ids are not among the local ids of BasketId.
            val dataSourceChild = IdListDataSource(listOf(BasketId.DONE.localId, BasketId.PLANNED.localId))
            val listSourceCustom = RepositoryDataSource(
                    BasketsRepositoryQuery.builder()
                            .excludeIds(BasketId.allLocalIds())
                            .build())
            // The query is limited to 7, which matches the maxItems of 7 on the header fragment.
            listSourceCustom.limit = 7
            val ownListsLayout = SnippetHeaderFragment.builder()
                    .title(getString(R.string.community_lists))
                    .showHeader(false)
                    .autoHideIfEmpty(true)
                    .maxItems(7)
                    .setList(SnippetListFragment.builder()
                            .mode(11)
                            .backgroundColorRes(R.color.oa_white)
                            .orientation(RecyclerView.VERTICAL)
                            .dropActionMenus()
                            .itemsClickable(true, false)
                            .swipeToRefresh(false)
                            .enableAds(false)
                            .withDataSource(dataSourceChild))
                    .setSnippetBuilder(SnippetListFragment.builder()
                            .mode(11)
                            .backgroundColorRes(R.color.oa_white)
                            .orientation(RecyclerView.VERTICAL)
                            .dropActionMenus()
                            .itemsClickable(true, false)
                            .swipeToRefresh(false)
                            .enableAds(false)
                            .withDataSource(listSourceCustom))
                    .build()
            childFragmentManager.beginTransaction()
                    .add(R.id.my_page_own_lists_container, ownListsLayout, "own_lists")
                    .commit()
        }
        customBasketConfig = childFragmentManager.findFragmentByTag("starred_lists")
        if (customBasketConfig == null) {
            // The starred lists come from a repository query, also limited to 7 items.
            val starredListSource = RepositoryDataSource(StarredBasketsRepositoryQuery.builder().build())
            starredListSource.limit = 7
            val starredconfig = SnippetConfig.builder()
                    .title(getString(R.string.starredLists))
                    .autoHideIfEmpty(true)
                    .maxItems(7)
                    .showHeader(true)
                    .setList(SnippetListFragment.builder()
                            .mode(11)
                            .backgroundColorRes(R.color.oa_white)
                            .orientation(RecyclerView.VERTICAL)
                            .itemsClickable(true, false)
                            .dropActionMenus()
                            .swipeToRefresh(false)
                            .enableAds(false)
                            .withDataSource(starredListSource))
                    .build()
            childFragmentManager.beginTransaction()
                    .add(R.id.my_page_starred_lists_container, starredconfig, "starred_lists")
                    .commit()
        }
    }

    /**
     * The tag used here is the one onSnippetConfigClicked checks to route clicks to the image
     * action.
     */
    private fun addMediaTeaser() {
        if (!FragmentUtils.isAlive(this)) return
        var customBasketConfig: Fragment? = childFragmentManager.findFragmentByTag("media_gallery_teaser")
        if (customBasketConfig == null) {
            val source = ImagesRepositoryQuery.builder().build()
            val config = SnippetConfig.builder()
                    .title(getString(R.string.media))
                    .showHeader(true)
                    .autoHideIfEmpty(true)
                    .setList(SnippetListFragment.builder()
                            .mode(3)
                            .orientation(RecyclerView.HORIZONTAL)
                            .itemsClickable(true, false)
                            .swipeToRefresh(false)
                            .repositoryQuery(source))
                    .build()
            childFragmentManager.beginTransaction()
                    .replace(R.id.my_page_media_gallery_teaser, config, "media_gallery_teaser")
                    .commit()
        }
    }

    /**
     * One Glide handle is shared across all sections. The profile link is refreshed from the user
     * field, not from the user parameter.
     */
    private fun updateCards(user: User?, syncStatus: SyncStatus) {
        val glide = OAGlide.with(this)
        mypageViews?.iterator()?.forEach { it.update(oa, glide, formatter, user, syncStatus) }
        updateProfileLink()
    }

    /**
     * Outside destination apps the login button's visibility is not changed when there is no user.
     */
    private fun updateProfileLink() {
        if (user != null) {
            publicProfileLink?.setOnClickListener { onMyPageAction(MyPageAction.OPEN_PROFILE) }
            publicProfileLink?.visibility = View.VISIBLE
            loginButton?.visibility = View.GONE
        } else {
            publicProfileLink?.visibility = View.GONE
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                loginButton?.visibility = View.VISIBLE
                loginButton?.setOnClickListener { onMyPageAction(MyPageAction.OPEN_LOGIN) }
            }
        }
    }


    /**
     * Maps the repository being synced to a label. For example, TOURS gives the syncing text
     * followed by the tours string, and CONTENT_REACH inserts the repository's mIdentifier as a
     * value. Null and unlisted types fall back to sync_running.
     */
    private fun syncMessage(currentRepository: Repository.Type?): String {
        if (currentRepository == null) return getString(R.string.sync_running)
        when (currentRepository) {
            Repository.Type.PURCHASES -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.community_purchases).build()
            Repository.Type.USER_PROFILE -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.profile).build()
            Repository.Type.TOURS -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.tours).build()
            Repository.Type.COMMENTS -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.comments).build()
            Repository.Type.CONDITIONS -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.currentConditions).build()
            Repository.Type.BASKETS -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.lists).build()
            Repository.Type.STARRED_BASKETS -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.starredLists).build()

            Repository.Type.CONTENT_REACH -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).withValue(currentRepository.mIdentifier).build()
            Repository.Type.OFFLINE -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.offline_content).build()
            Repository.Type.IMAGES -> return TextBuilder.Factory.create(requireContext(), R.string.syncing).append(R.string.images).build()
            else -> {}
        }
        return getString(R.string.sync_running)
    }

    /**
     * The snackbar is built only when the fragment has a view. If there is no view and no existing
     * snackbar, the result is null, which callers handle with safe calls.
     */
    private fun showSnackbar(message: String, progress: Boolean): Snackbar? {
        val current = snackbar
        if (current == null) {
            view?.let {
                snackbar = DeviceUtils.makeSnackbar(requireContext(), it, message, progress)
            }
        } else {
            DeviceUtils.updateSnackbar(current, message, progress)
        }
        return snackbar
    }

    private fun dismissSnackbar() {
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * Opens the account web page titled with the welcome string, then scrolls the logged-in layout
     * back to the top.
     */
    override fun onLinkClicked(url: String) {
        navigationDelegate.navigateTo(
                AccountWebFragment.newInstance(null, getString(R.string.welcome), url),
                null) // No shared element
        loggedInLayout?.scrollTo(0, 0)
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialog) {
        // Only the dialog with this tag leads to the challenges screen, and other tags are
        // ignored.
        if ("challenge_knowlegde_page" == fragment.tag) {
            navigationDelegate.navigateTo(MyChallengesFragment.newInstance(), null) // No shared element
        }
    }

    override fun onClosed(fragment: KnowledgePageSliderDialog) {

    }




    companion object {



        @JvmStatic
        fun newInstance(): MyPageModule {
            val fragment = MyPageModule()
            val args = Bundle()
            // The title string resource is passed under the "module_title_id" argument key.
            args.putInt("module_title_id", R.string.myPage)
            fragment.arguments = args
            return fragment
        }
    }
}
