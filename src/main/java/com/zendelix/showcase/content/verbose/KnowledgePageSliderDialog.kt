/*
 * Shows a full-screen, frameless dialog that pages through knowledge pages. It builds one child
 * page per config passed in the arguments, and shows dot tabs only when there are two or more
 * pages. Each page reports back through the listener methods: finishing closes the dialog, "next"
 * advances the pager, and most actions open something and then dismiss. The two login actions
 * instead record a pending request in the view model. When the observed user then arrives, the
 * dialog dismisses and may switch to the community module. The selected page index is kept in a
 * field and saved across recreation.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageAction
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageConfig
import com.zendelix.showcase.content.verbose.KnowledgePage.KnowledgePageListener
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.HuaweiHelper
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.viewmodel.KnowledgePageSliderDialogViewModel
import com.zendelix.showcase.viewmodel.KnowledgePageSliderDialogViewModel.LoginRequest

class KnowledgePageSliderDialog : BaseDialogFragment(), KnowledgePageListener {

    private lateinit var viewModel: KnowledgePageSliderDialogViewModel

    /**
     * While this is null, the onClosed and onOpenRequested notifications are skipped without
     * error.
     */
    @BaseFragment.FragmentArgument
    private var listener: Callback? = null

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Index of the selected page, starting at 0. The page change listener updates it,
     * onSaveInstanceState writes it, and onCreateView reads it back.
     */
    private var currentPage: Int = 0

    private var pagerAdapter: KnowledgePagerAdapter? = null

    private lateinit var knowledgePageConfigs: List<KnowledgePageConfig>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        viewModel = ViewModelProvider(this).get(KnowledgePageSliderDialogViewModel::class.java)

        // A missing bundle or key gives an empty list, so the adapter reports zero pages and no
        // dots are set up.
        knowledgePageConfigs = arguments?.getParcelableArrayList<KnowledgePageConfig>(
            KEY_KNOWLEDGEPAGE_CONFIG_ARGUMENT
        )?.toList() ?: emptyList()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every user emission goes through onUserLoaded, which ignores it unless a login was
        // started from this dialog.
        viewModel.user.observe(this) { user: User? ->
            onUserLoaded(user)
        }
    }

    private fun onUserLoaded(user: User?) {
        // LiveData hands its latest value to a new observer. Without this check, an already
        // present user would dismiss the dialog as soon as it is shown.
        if (viewModel.loginRequest == LoginRequest.NONE) {
            return // No (new) login was requested
        }
        // A null user leaves the pending request untouched, so a later non-null user can still
        // complete it.
        if (user != null) {

            val isRedirect = viewModel.loginRequest == LoginRequest.REQUESTED_WITH_REDIRECT

            handleLoginResult(redirect = isRedirect)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AnalyticsTracker.trackFragment(null, this)

        val rootView = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)

        viewPager = rootView.findViewById(R.id.knowledge_page_view_pager)

        val pagerAdapter = KnowledgePagerAdapter(childFragmentManager, knowledgePageConfigs)
        this.pagerAdapter = pagerAdapter

        // For example, with three configs the dots view is bound with auto-refresh on. With one
        // config, tabLayout stays null and no dots are bound.
        if (knowledgePageConfigs.size > 1) {
            tabLayout = rootView
                .findViewById<TabLayout>(R.id.knowledge_page_view_pager_dots)
                ?.apply {
                    setupWithViewPager(viewPager, true)
                }
        }

        viewPager?.run {
            adapter = pagerAdapter
            offscreenPageLimit = 0
        }

        // The restore happens before the page change listener is attached, so currentPage is set
        // directly here rather than through onPageSelected.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(SAVED_INSTANCE_KEY_CURRENT_PAGE, 0)
            viewPager?.currentItem = currentPage
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                setCurrentPage(position)
            }
        })

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_INSTANCE_KEY_CURRENT_PAGE, currentPage)
    }

    override fun onKnowledgePageFinished(fragment: KnowledgePage) {
        // dismiss() commits a fragment transaction, which throws once state has been saved, so the
        // callback and the dismissal are both skipped in that case.
        if (!isDetached && !isStateSaved) {
            listener?.onClosed(this)
            dismiss()
        }
    }

    override fun onNextPage(fragment: KnowledgePage) {
        // No upper bound check is made here; on the last page, ViewPager clamps the requested
        // index to the final item.
        viewPager?.run { currentItem = currentItem + 1 }
    }

    /**
     * Apart from LOGIN and LOGIN_WITH_REDIRECT, every branch falls through to the dismiss() at the
     * end of this method.
     */
    override fun onKnowledgePageAction(fragment: KnowledgePage, action: KnowledgePageAction) {
        when (action) {
            KnowledgePageAction.OPEN_LINK -> {
                // The `?: return` leaves the whole method, so a page without a "url" extra also
                // skips the final dismiss and the dialog stays open. The same applies to a missing
                // "ooi_id" below.
                val url = fragment.config.extras?.getString("url") ?: return
                val intent = IntentFactory.webIntent(requireContext(), url)
                startActivity(intent)
            }
            KnowledgePageAction.OPEN_OOI -> {
                val ooiId = fragment.config.extras?.getString("ooi_id") ?: return
                // If the extra is absent or is not an OoiType, the cast yields null and the detail
                // page is opened with a null type.
                val ooiType = fragment.config.extras
                    ?.getSerializable("ooi_type") as? OoiType
                navigator?.open(DetailPageFragment.newInstance(ooiId, ooiType), null)
            }
            KnowledgePageAction.OPEN_TOUR_PLANNER -> {
                navigator?.open(TourPlannerFragment.newInstance(), null)
            }
            KnowledgePageAction.LOGIN -> {
                // An already present user finishes at once without a redirect. Otherwise the
                // request is recorded so that onUserLoaded can finish it once a user is emitted.
                MembershipGuard.whenUserPresent(this) { userIsPresent ->
                    if (userIsPresent) {
                        handleLoginResult(redirect = false)
                    } else {
                        viewModel.loginRequest = LoginRequest.REQUESTED
                        NavigationHelper.navigateToLogin(this, true, null)
                    }
                }
            }
            KnowledgePageAction.LOGIN_WITH_REDIRECT -> {
                MembershipGuard.whenUserPresent(this) { userIsPresent ->
                    if (userIsPresent) {
                        handleLoginResult(redirect = true)
                    } else {
                        viewModel.loginRequest = LoginRequest.REQUESTED_WITH_REDIRECT
                        NavigationHelper.navigateToLogin(this, false, null)
                    }
                }
            }
            KnowledgePageAction.OPEN_PLANS -> {
                MyPageAction.openMyPlans(navigationDelegate(), requireContext())
            }
            KnowledgePageAction.OPEN_HUAWEI_SETTINGS -> {
                HuaweiHelper.createSettingsIntent(requireContext())?.run {
                    startActivity(this)
                }
            }
            KnowledgePageAction.OPEN_FEATURE -> {
                listener?.onOpenRequested(this)
            }
            KnowledgePageAction.BECOME_PRO -> {
                NavigationHelper.openProDialog(this)
            }
            KnowledgePageAction.OPEN_LIST -> {
                listener?.onOpenRequested(this)
            }
            KnowledgePageAction.CLOSE -> {
                dismiss()
            }
        }

        // The login actions leave the dialog open while the login screen is shown;
        // handleLoginResult dismisses it later.
        if (action != KnowledgePageAction.LOGIN && action != KnowledgePageAction.LOGIN_WITH_REDIRECT) {
            dismiss()
        }
    }

    override fun onOoiClicked(fragment: KnowledgePage, ooiId: String) {
        // Unlike onKnowledgePageAction, this method dismisses before navigating.
        dismiss()
        navigator?.open(DetailPageFragment.newInstance(ooiId, OoiType.KNOWLEDGE_PAGE), null)
    }

    /**
     * Called both for an already present user and after a login completes. The redirect flag
     * decides whether the "community" module is opened after dismissing.
     */
    private fun handleLoginResult(redirect: Boolean) {
        if (!isDetached && !isStateSaved) {
            dismiss()
            if (redirect) {
                navigator
                    ?.switchToModule("community", null)
            }
        }
    }

    private fun setCurrentPage(page: Int) {
        currentPage = page
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED; the other
     * pages stay at most STARTED. The state pager adapter also drops page fragments that are out
     * of range and keeps their saved state.
     */
    class KnowledgePagerAdapter(
        fragmentManager: FragmentManager,
        private val knowledgePages: List<KnowledgePageConfig>
    ) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(i: Int): Fragment {
            return KnowledgePage.newInstance(
                knowledgePages[i],
                if (i < count - 1) View.VISIBLE else View.GONE
            )
        }

        override fun getCount(): Int {
            return knowledgePages.size
        }
    }

    /**
     * onClosed fires when a page finishes. onOpenRequested fires for both OPEN_FEATURE and
     * OPEN_LIST, so receivers cannot tell those two apart from the call.
     */
    interface Callback {

        fun onClosed(dialog: KnowledgePageSliderDialog)

        fun onOpenRequested(dialog: KnowledgePageSliderDialog)
    }

    companion object {

        private const val KEY_KNOWLEDGEPAGE_CONFIG_ARGUMENT = "knowledge_page_configs"
        private const val SAVED_INSTANCE_KEY_CURRENT_PAGE = "current_page"

        @JvmStatic
        fun newInstance(knowledgePageConfigs: List<KnowledgePageConfig>): KnowledgePageSliderDialog {
            // The list is copied into an ArrayList because the bundle only accepts that type for
            // parcelable lists.
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                KEY_KNOWLEDGEPAGE_CONFIG_ARGUMENT, ArrayList(knowledgePageConfigs)
            )

            val fragment = KnowledgePageSliderDialog()
            fragment.arguments = bundle
            return fragment
        }
    }
}
