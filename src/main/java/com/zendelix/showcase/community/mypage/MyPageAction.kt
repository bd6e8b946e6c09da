/*
 * Maps each entry on the user's "my page" to what happens when it is triggered. open() switches on
 * the constant and does one of three things: it pushes a new screen through the fragment's
 * navigationDelegate, it hands off to NavigationHelper for a knowledge page, login or section, or
 * it asks the fragment to scroll to one of its own sections. Most own-content screens are a
 * SearchFragment or MapListModule around a SnippetListFragment builder, with an empty state,
 * per-item menus and a repository query. Some branches are gated by membership or by stored flags
 * from SettingsStore and ChallengeKnowledgeSettings, which decide whether an introductory page
 * comes first. The companion holds the shared page size and openMyPlans, which works without a
 * MyPageModule.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.navigation.R
import com.zendelix.alpenverein.R as AppR
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.community.mypage.groups.overview.UserGroupsModule
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.challenges.ChallengesModule
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageAction
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageConfig
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.navigation.NavigationHelper.NavigationTarget
import com.zendelix.showcase.modules.CreateListModule
import com.zendelix.showcase.modules.ListFragment
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.MyChallengesFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.ProfileFragment
import com.zendelix.showcase.modules.SearchFragment
import com.zendelix.showcase.modules.SignInModule
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.settings.ChallengeKnowledgeSettings
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.settings.SettingsModule
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.support.MembershipGuard

/**
 * Each constant names one action a my-page entry can trigger. All of their behaviour lives in
 * open(), which has a branch for every constant, so adding a constant means adding a branch there.
 */
enum class MyPageAction {
    CREATE_BASKET,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_DOWNLOADS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_IMAGES,
    OPEN_LOGIN,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_POIS,
    OPEN_PLANS,
    OPEN_PRO_LANDING,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_ROUTES,
    OPEN_TOUR_PLANNER,
    OPEN_TRACKS,
    OPEN_USER_GROUPS,
    OPEN_CHALLENGES,
    OPEN_COMPLETED_CHALLENGES,
    SCROLL_TO_BASKETS,
    SCROLL_TO_MEDIA,
    SCROLL_TO_GROUPS,
    SCROLL_TO_CONTRIBUTIONS,
    SHOW_NAVIGATION_KNOWLEDGE_PAGES;

    /**
     * Runs this action against the hosting MyPageModule. user may be null, and every branch that
     * reads it uses safe calls: a null user counts as not pro and yields a null id or null
     * regions. Most branches forward viewsForTransition to navigateTo as shared-element pairs. The
     * tour planner and challenge branches pass null instead, and the knowledge-page branches never
     * use it.
     */
    fun open(fragment: MyPageModule, user: User?, viewsForTransition: List<Pair<View, String>>?) {
        when (this@MyPageAction) {
            CREATE_BASKET -> {
                // The safe-call chain is compared with true, so a missing user, a missing
                // membership or a false result all take the else branch.
                if (user?.membership?.isProUser() == true) {
                    fragment.navigationDelegate.navigateTo(CreateListModule.factory.create(), viewsForTransition)
                } else {
                    // Non-pro users get the create-list knowledge page instead of the list
                    // creation screen.
                    NavigationHelper.navigate(
                        fragment,
                        KnowledgePageConfig(
                            NavigationTarget.CREATE_LIST
                        )
                    )
                }
            }

            OPEN_PLANS -> {
                val context = fragment.requireContext()
                // A new SettingsStore is built from the context on each call, so the flag state is
                // kept in the store, not in this enum.
                val mapListSettingsStore = SettingsStore(context)

                // If the flag reads true, the plans knowledge page is shown, setFlag is called and
                // the branch returns without opening the list. If it reads false, the plans list
                // opens through openMyPlans.
                if (mapListSettingsStore.getFlag("plans_first_open_dialog")) {
                    NavigationHelper.navigate(
                        fragment,
                        KnowledgePageConfig(NavigationTarget.PLANS, KnowledgePageAction.OPEN_PLANS)
                    )

                    // Only the knowledge-page path writes the flag; the list path leaves it
                    // untouched.
                    mapListSettingsStore.setFlag("plans_first_open_dialog")
                    // The return keeps openMyPlans from pushing a second screen for the same tap.
                    return
                }

                // This reuses the same plans list that callers without a MyPageModule open through
                // the companion.
                Companion.openMyPlans(fragment.navigationDelegate, fragment.requireContext(), viewsForTransition)
            }

            OPEN_PURCHASES -> {
                // The purchases list shows a filter but has no create menu and no per-item menus.
                // Unlike the other lists, its empty state carries both a title and a message.
                fragment.navigationDelegate.navigateTo(
                    SearchFragment.newInstance(
                        fragment.getString(R.string.community_purchases),
                        showFilter = true,
                        SnippetListFragment.builder()
                            .emptyState(
                                EmptyState.builder()
                                    .setImage(AppR.drawable.tours_empty)
                                    .setTitle(fragment.getString(R.string.list_empty_title))
                                    .setMessage(fragment.getString(R.string.clipboard_no_content))
                                    .build()
                            )
                            .query(
                                PurchasesRepositoryQuery.builder().build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    viewsForTransition
                )
            }

            OPEN_ROUTES -> {
                val appSettings = OAApplication.getAppSettings(fragment.requireContext())
                // If app settings are missing, the build counts as non-debug and the release
                // create menu is used.
                val isDebug = appSettings?.isDebug == true

                fragment.navigationDelegate.navigateTo(
                    SearchFragment.newInstance(
                        fragment.getString(R.string.community_myTours),
                        showFilter = true,
                        menuItems = if (isDebug) AppR.menu.create_route_menu_debug else AppR.menu.create_route_menu,
                        SnippetListFragment.builder()
                            .emptyState(
                                EmptyState.builder()
                                    .setImage(AppR.drawable.tours_empty)
                                    .setTitle(fragment.getString(R.string.tours_no_content))
                                    .build()
                            )
                            .menuIds(intArrayOf(AppR.menu.delete_menu, AppR.menu.bookmark_menu))
                            .query(
                                ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ), viewsForTransition
                )
            }

            // Tracks follow the routes pattern: a create menu that depends on debug mode, delete
            // and bookmark item menus, and the shared page size.
            OPEN_TRACKS -> {
                val appSettings = OAApplication.getAppSettings(fragment.requireContext())
                val isDebug = appSettings?.isDebug == true

                fragment.navigationDelegate.navigateTo(
                    SearchFragment.newInstance(
                        fragment.getString(R.string.community_myTracks),
                        showFilter = true,
                        menuItems = if (isDebug) AppR.menu.create_track_menu_debug else AppR.menu.create_track_menu,
                        SnippetListFragment.builder()
                            .emptyState(
                                EmptyState.builder()
                                    .setImage(AppR.drawable.tours_empty)
                                    .setTitle(fragment.getString(R.string.myTracks_empty_title))
                                    .build()
                            )
                            .menuIds(intArrayOf(AppR.menu.delete_menu, AppR.menu.bookmark_menu))
                            .query(
                                TracksRepositoryQuery.builder().build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    viewsForTransition
                )
            }

            // The lists screen comes from ListFragment's builder with toolbar, search and filter
            // enabled; no query is passed from here.
            OPEN_BASKETS -> fragment.navigationDelegate.navigateTo(
                ListFragment.factory.builder()
                    .withToolbar(true)
                    .withSearch(true)
                    .withFilter(true)
                    .withTitle(R.string.lists)
                    .build(),
                viewsForTransition
            )

            // Comments open in a MapListModule with an add button in the toolbar. Their query is
            // passed without OWN_CONTENT_CUSTOM_PAGE_SIZE, unlike the other own-content lists.
            OPEN_COMMENTS -> fragment.navigationDelegate.navigateTo(
                MapListModule.factory.buildArguments(
                    title = fragment.getString(R.string.comments),
                    showAddEntityInToolbar = true,
                    builder = SnippetListFragment.builder()
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.comments_empty)
                                .setTitle(fragment.getString(R.string.notice_no_comments))
                                .build()
                        )
                        .query(CommentsRepositoryQuery.builder().build())
                ),
                viewsForTransition
            )

            // Registration reuses the sign-in module, created from fragment.oa.
            OPEN_REGISTER -> fragment.navigationDelegate.navigateTo(
                SignInModule.create(fragment.oa),
                viewsForTransition
            )

            // The enum constant's name, "OPEN_LOGIN", is passed as the last argument, next to the
            // "community" string and false.
            OPEN_LOGIN -> NavigationHelper.openLogin(fragment, false, "community", name)

            OPEN_MEMBERSHIP_PAGE -> fragment.navigationDelegate.navigateTo(
                SettingsModule.factory.newInstance(),
                viewsForTransition
            )

            // The POI list uses a fixed create menu, with no debug variant.
            OPEN_POIS -> fragment.navigationDelegate.navigateTo(
                SearchFragment.newInstance(
                    fragment.getString(R.string.community_myPois),
                    showFilter = true,
                    menuItems = AppR.menu.create_poi_menu,
                    SnippetListFragment.builder()
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.pois_empty)
                                .setTitle(fragment.getString(R.string.notice_noPois))
                                .build()
                        )
                        .menuIds(intArrayOf(AppR.menu.delete_menu, AppR.menu.bookmark_menu))
                        .query(
                            PoisRepositoryQuery.builder().build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ),
                viewsForTransition
            )

            // Images appear in a four-column grid with streamItems on and autoFit off. There is no
            // create menu and there are no item menus.
            OPEN_IMAGES -> fragment.navigationDelegate.navigateTo(
                SearchFragment.newInstance(
                    fragment.getString(R.string.community_myImages),
                    showFilter = true,
                    SnippetListFragment.builder()
                        .columns(4)
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.images_empty)
                                .setTitle(fragment.getString(R.string.notice_noImages))
                                .build()
                        )
                        .options(streamItems = true, autoFit = false)
                        .query(
                            ImagesRepositoryQuery.builder().build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ),
                viewsForTransition
            )

            // This branch uses fragment.context, which may be null, unlike the requireContext
            // calls elsewhere; the possibly null user is passed on as it is.
            OPEN_PROFILE -> fragment.navigationDelegate.navigateTo(
                ProfileFragment.newInstance(fragment.context, user),
                viewsForTransition
            )

            // Conditions follow the POI pattern with their own create menu and delete and bookmark
            // item menus.
            OPEN_CONDITIONS -> fragment.navigationDelegate.navigateTo(
                SearchFragment.newInstance(
                    fragment.getString(R.string.currentConditions),
                    showFilter = true,
                    menuItems = AppR.menu.create_condition_menu,
                    SnippetListFragment.builder()
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.conditions_empty)
                                .setTitle(fragment.getString(R.string.conditions_no_content))
                                .build()
                        )
                        .menuIds(intArrayOf(AppR.menu.delete_menu, AppR.menu.bookmark_menu))
                        .query(
                            ConditionsRepositoryQuery.builder().build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ),
                viewsForTransition
            )

            // Navigation happens inside MembershipGuard's callback and depends on the isProUser
            // value it supplies.
            OPEN_DOWNLOADS -> MembershipGuard.whenProUserPresent(fragment) { isProUser ->
                if (!isProUser && !fragment.resources.getBoolean(R.bool.destination_app__enabled)) {
                    NavigationHelper.navigate(fragment, KnowledgePageConfig(NavigationTarget.SAVE_OFFLINE))
                } else {
                    // The settings screen is chosen by the app-storage preference key and titled
                    // with the my downloads string.
                    fragment.navigationDelegate.navigateTo(
                        SettingsFragment.newInstance(
                            fragment.getString(R.string.preference_key_app_storage_screen),
                            fragment.getString(R.string.my_downloads)
                        ),
                        viewsForTransition
                    )
                }
            }

            // Facilities allow delete but not bookmark, and they supply their own add menu for the
            // toolbar button.
            OPEN_FACILITY_LOCATIONS -> fragment.navigationDelegate.navigateTo(
                MapListModule.factory.buildArguments(
                    title = fragment.getString(R.string.my_facility),
                    showAddEntityInToolbar = true,
                    addEntityMenuResource = AppR.menu.create_facility_menu,
                    builder = SnippetListFragment.builder()
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.facilities_empty)
                                .setTitle(fragment.getString(R.string.facility_no_content))
                                .build()
                        )
                        .menuIds(intArrayOf(AppR.menu.delete_menu))
                        .query(
                            FacilitiesRepositoryQuery.builder().build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ),
                viewsForTransition
            )

            // Only the fragment is passed; NavigationHelper alone decides which section opens.
            OPEN_PRO_LANDING -> NavigationHelper.openSection(
                fragment
            )

            OPEN_USER_GROUPS -> fragment.navigationDelegate.navigateTo(
                UserGroupsModule.factory.newInstance(),
                viewsForTransition
            )

            // Favourite regions are listed by the ids in the user's regions instead of by a
            // repository query. No page size and no empty state are set.
            OPEN_FAVORITE_REGIONS -> fragment.navigationDelegate.navigateTo(
                MapListModule.factory.buildArguments(
                    title = fragment.getString(R.string.regions),
                    builder = SnippetListFragment.builder()
                        .ids(CollectionUtils.asIdList(user?.regions))
                ),
                viewsForTransition
            )

            // The tour planner opens without shared-element transitions, even when views are
            // supplied.
            OPEN_TOUR_PLANNER -> fragment.navigationDelegate.navigateTo(
                TourPlannerFragment.newInstance(),
                null
            )

            OPEN_CHALLENGES -> {

                val context = fragment.requireContext()
                val challengeKnowledgeSettings = ChallengeKnowledgeSettings(context)

                // On first use, the challenges knowledge page opens with the list action and an
                // extra string argument, in place of the challenges screen.
                if (!challengeKnowledgeSettings.isShown()) {
                    NavigationHelper.navigate(
                        fragment,
                        KnowledgePageConfig(
                            NavigationTarget.CHALLENGES,
                            KnowledgePageAction.OPEN_LIST
                        ),
                        "challenge_knowlegde_page"
                    )
                    // The page is marked as shown right after it is requested, so once isShown
                    // reports true, later calls go straight to MyChallengesFragment.
                    challengeKnowledgeSettings.setShown(true)
                } else {
                    fragment.navigationDelegate.navigateTo(
                        MyChallengesFragment.newInstance(),
                        null
                    )
                }

            }

            // Completed challenges are requested for the user's id, which is null when no user was
            // passed.
            OPEN_COMPLETED_CHALLENGES -> fragment.navigationDelegate.navigateTo(
                ChallengesModule.factory.create(user?.id),
                null
            )

            SCROLL_TO_BASKETS, SCROLL_TO_MEDIA, SCROLL_TO_GROUPS, SCROLL_TO_CONTRIBUTIONS -> {
                // These four actions navigate nowhere; the fragment scrolls to the section that
                // matches this constant.
                fragment.scrollToSection(this)
            }

            SHOW_NAVIGATION_KNOWLEDGE_PAGES -> {
                // This branch only opens the third navigation tutorial knowledge page and uses
                // neither the user nor the transitions.
                NavigationHelper.navigate(
                    fragment,
                    KnowledgePageConfig(
                        NavigationTarget.NAVIGATION_TUTORIAL_PAGE_3
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Every own-content query passes this page size of 2500, except comments and favourite
         * regions.
         */
        private const val OWN_CONTENT_CUSTOM_PAGE_SIZE = 2500

        /**
         * Callable without a MyPageModule, because it needs only a BackHandler to push the screen
         * and a Context for settings and strings. Transitions default to null, which the
         * OPEN_PLANS branch overrides with its own views.
         */
        fun openMyPlans(
            navigationDelegate: BaseFragment.BackHandler,
            context: Context,
            viewsForTransition: List<Pair<View, String>>? = null
        ) {
            val appSettings = OAApplication.getAppSettings(context)
            // Same rule as the routes and tracks branches: missing settings mean the release plan
            // menu.
            val isDebug = appSettings?.isDebug == true

            navigationDelegate.navigateTo(
                SearchFragment.newInstance(
                    context.getString(R.string.community_myPlans),
                    showFilter = true,
                    menuItems = if (isDebug) AppR.menu.create_plan_menu_debug else AppR.menu.create_plan_menu,
                    SnippetListFragment.builder()
                        .emptyState(
                            EmptyState.builder()
                                .setImage(AppR.drawable.tours_empty)
                                .setTitle(context.getString(R.string.myPlans_empty_title))
                                .build()
                        )
                        .menuIds(intArrayOf(AppR.menu.delete_menu, AppR.menu.bookmark_menu))
                        .query(
                            ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ), viewsForTransition
            )
        }
    }
}
