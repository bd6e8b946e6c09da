package com.zendelix.showcase

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.architecture.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationConfig
import com.zendelix.showcase.framework.navigation.Navigator
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.BaseMapFragment
import com.zendelix.showcase.modules.DiscoverFragment
import com.zendelix.showcase.modules.MapListModule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.search.SearchFilterPreferences
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.modules.NotificationPreferenceFragment
import com.zendelix.showcase.modules.PasswordChangeModule
import com.zendelix.showcase.modules.PrivacySettingsModuleFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.navigation.R as NavigationR

/**
 * The app's shell: the modules of the bottom bar and of the drawer, shown in the main container,
 * with a back stack of the modules opened on top of each other.
 */
class MainActivity : AppCompatActivity(), ModuleFragment.ModuleHost, ModuleFragment.MapListener, Navigator,
    MapBoxFragment.MarkerListener, AlertDialogFragment.ChoiceDialogListener {

    private class Module(val key: String, @StringRes val title: Int, val isBottomBarItem: Boolean, val create: (Context) -> Fragment)

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomBar: BottomNavigationView
    private lateinit var mapFragment: MapBoxFragment
    private var mapResultListener: ResultListener<MapBoxFragment.MapInteraction>? = null
    /** The key of the module at the bottom of the stack, such as the bottom-bar module shown. */
    private var rootKey: String? = null
    /** The challenge sign-up that the screens share: a list's row and a challenge's page. */
    private val challengeSignUp by lazy { ViewModelProvider(this)[SharedChallengeSignUpViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        rootKey = savedInstanceState?.getString(ROOT_KEY)
        bottomBar = findViewById(R.id.bottom_bar)
        val drawer = findViewById<NavigationView>(R.id.navigation_view)

        MODULES.forEachIndexed { index, module ->
            (if (module.isBottomBarItem) bottomBar.menu else drawer.menu).add(Menu.NONE, index, Menu.NONE, module.title)
        }
        setBottomBarVisible(true)
        bottomBar.setOnItemSelectedListener { item -> switchToModule(MODULES[item.itemId].key, null) }
        drawer.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            switchToModule(MODULES[item.itemId].key, null)
        }

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.map_container, MapBoxFragment.newInstance(), MAP_TAG).commitNow()
        }
        mapFragment = supportFragmentManager.findFragmentByTag(MAP_TAG) as MapBoxFragment
        // A tap beside the markers goes to the module shown, such as the planner's new point.
        mapFragment.onMapClick = { latLng ->
            !mapFragment.hasMarkerAt(latLng) && (supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? BaseMapFragment)?.onMapClicked(mapFragment, latLng) == true
        }
        supportFragmentManager.addOnBackStackChangedListener { updateMapVisibility() }
        // A challenge whose terms must be accepted asks for them over the screen where the user signs up.
        challengeSignUp.signUpEvents().observe(this) { event -> event?.createTermsDialog(this)?.show(supportFragmentManager, TERMS_TAG) }

        if (savedInstanceState == null) {
            switchToModule(MODULES.first().key, null)
            supportFragmentManager.executePendingTransactions()
            showMenuItem(intent)
            FirebaseAppAnalytics.handleDynamicLinkIntent(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ROOT_KEY, rootKey)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showMenuItem(intent)
    }

    private fun showMenuItem(intent: Intent) {
        intent.getStringExtra(IntentFactory.EXTRA_MENU_ITEM)?.let { switchToModule(it, intent) }
        // The password reset mail's link opens the password page for its token.
        intent.data?.takeIf { it.host == getString(R.string.app_uri_host_reset_password) }?.getQueryParameter("token")
            ?.let { open(PasswordChangeModule.createResetPassword(OAX(this), it), null) }
    }

    /**
     * A bottom bar module replaces all modules; another one opens on top of the current one.
     */
    override fun switchToModule(key: String, intent: Intent?): Boolean {
        val module = MODULES.firstOrNull { it.key == key } ?: return false
        val fragment = module.create(this)
        val arguments = fragment.arguments ?: Bundle()
        arguments.putBoolean("module_is_bottom_bar_item", module.isBottomBarItem)
        intent?.extras?.let { extras ->
            extras.remove(IntentFactory.EXTRA_MENU_ITEM)
            if (!extras.isEmpty) arguments.putBundle("intent_data", extras)
        }
        fragment.arguments = arguments

        val currentModule = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        if (module.isBottomBarItem || currentModule == null) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // A bottom-bar module left waits detached and comes back as it was; an intent's data opens it anew.
            val kept = supportFragmentManager.findFragmentByTag(key)
            val root = rootKey?.let { supportFragmentManager.findFragmentByTag(it) }
            val fresh = kept == null || arguments.containsKey("intent_data")
            if (kept !== root || fresh) {
                val transaction = supportFragmentManager.beginTransaction()
                if (root != null && root !== kept) if (MODULES.first { it.key == rootKey }.isBottomBarItem) transaction.detach(root) else transaction.remove(root)
                if (fresh) kept?.let { transaction.remove(it) }
                if (fresh) transaction.add(R.id.main_fragment_container, fragment, key) else transaction.attach(kept!!)
                transaction.commit()
                findViewById<View>(R.id.map_container).isVisible = false
            }
            rootKey = key
            bottomBar.menu.findItem(MODULES.indexOf(module))?.isChecked = true
        } else {
            open(fragment, key)
        }
        return true
    }

    override fun open(fragment: Fragment, tag: String?) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun hasModule(key: String): Boolean = supportFragmentManager.findFragmentByTag(key)?.isDetached == false

    override fun clearBackStack() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun handleBack(): Boolean {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
        return true
    }

    /**
     * Back closes the drawer, else pops the module's own stack, else closes the module.
     */
    override fun onBackPressed() {
        val module = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            module is BaseMapFragment && module.handleBackPressed() -> {}
            module != null && module.childFragmentManager.backStackEntryCount > 0 -> module.childFragmentManager.popBackStack()
            module is BaseFragment && module.onBackPressed() -> {}
            else -> handleBack()
        }
    }

    override fun navigationConfig() = NavigationConfig(bottomBar.isVisible, bottomBar.height)

    override fun openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    override fun notifyChanged() {
        invalidateOptionsMenu()
    }

    /** The map answers with the area it shows once it is ready. */
    override fun setResultListener(resultListener: ResultListener<MapBoxFragment.MapInteraction>) {
        mapResultListener = resultListener
        mapFragment.whenReady {
            mapResultListener?.onResult(MapBoxFragment.MapInteraction(it.boundingBox, it))
            mapResultListener = null
        }
    }

    /** The map below the modules shows the request, for as long as the module that asked is shown. */
    override fun showMap(mapRequest: MapFragment.MapRequest) {
        mapFragment.show(mapRequest)
        findViewById<View>(R.id.map_container).isVisible = true
    }

    override fun addMapOverlay(mapRequest: MapFragment.MapRequest) {
        showMap(mapRequest)
    }

    override fun setCollapsed(enabled: Boolean) {
        isCollapsed = enabled
    }

    override var isCollapsed = false
        private set

    override val isMapShown: Boolean
        get() = findViewById<View>(R.id.map_container).isVisible

    override fun onMarkerClick(fragment: MapBoxFragment, snippet: OoiSnippet) {
        (supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? BaseMapFragment)?.onSnippetClicked(fragment, snippet)
    }

    /** The map shows what the module on top asks for, and nothing under a module without a map. */
    private fun updateMapVisibility() {
        val module = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        if (module is BaseMapFragment) module.mapPresenter.show() else findViewById<View>(R.id.map_container).isVisible = false
    }

    /** The user's answer to a challenge's terms. */
    override fun onDialogResult(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == TERMS_TAG) challengeSignUp.onTermsResult(which == DialogInterface.BUTTON_POSITIVE)
    }

    override fun setBottomBarVisible(show: Boolean) {
        bottomBar.isVisible = show && bottomBar.menu.size() > 0
    }

    private companion object {
        const val MAP_TAG = "map"
        const val ROOT_KEY = "root_module"
        const val TERMS_TAG = "terms_conditions_dialog"

        val MODULES = listOf(
            Module("map_list", NavigationR.string.map, true) {
                MapListModule.createInstance(null, true, SnippetListFragment.builder().withFilter(SearchFilterPreferences.getInstance(it).getFilter()))
            },
            Module("tour_planner", R.string.tourplanner, true) { TourPlannerFragment.newInstance() },
            Module("track_recorder", R.string.track_recorder, true) { TrackRecorderModuleFragment.newInstance(it) },
            Module("community", R.string.myPage, true) { MyPageModule.newInstance() },
            Module("notifications", NavigationR.string.notifications, false) { NotificationPreferenceFragment.newInstance() },
            Module("privacy", NavigationR.string.community_privacy, false) { PrivacySettingsModuleFragment.newInstance() },
            Module("discover", R.string.discover, false) { DiscoverFragment.newInstance() },
        )
    }
}
