/*
 * Shows a teaser that starts hidden and, on each bind, becomes visible only if navigation is
 * enabled and the settings store still wants KEY_DIALOG shown. Tapping anywhere on the teaser
 * sends SHOW_NAVIGATION_KNOWLEDGE_PAGES to the listener. Tapping the close view hides it and
 * records a dismissal in the store under the same key that bind checks.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.announcements.NavigationEnabler
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.settings.SettingsStore

/**
 * A view that shows a promo to introduce and explain the Navigation feature.
 */
class MyPageNavigationTeaserView : ConstraintLayout, MyPageSection {

    /**
     * Set in initView during construction, before any bind or close tap can read it.
     */
    private lateinit var dialogSettings: SettingsStore

    private var listener: MyPageActionListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        dialogSettings = SettingsStore(context)

        View.inflate(context, R.layout.view_my_page_navigation_teaser, this)

        // Tapping the whole teaser opens the knowledge pages; the close view has its own listener
        // below.
        setOnClickListener {
            onTeaserClicked(this, it)
        }

        // Safe call: if the layout has no close view, the teaser simply cannot be dismissed from
        // here.
        findViewById<View>(R.id.navigation_teaser_close_view)
            ?.setOnClickListener {
                onCloseClicked(this, it)
            }

        // Hidden until bind decides whether to show it.
        visibility = View.GONE
    }

    private fun onTeaserClicked(teaser: MyPageNavigationTeaserView, view: View) {
        teaser.listener?.onMyPageAction(MyPageAction.SHOW_NAVIGATION_KNOWLEDGE_PAGES)
    }

    private fun onCloseClicked(teaser: MyPageNavigationTeaserView, view: View) {
        teaser.hideTeaser()
    }

    // MARK: MY Page Section

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // Visible only when both checks are true; either false gives GONE.
        visibility = when (NavigationEnabler.isNavigationEnabled(context)) {
            true -> when (dialogSettings.shouldShow(KEY_DIALOG)) {
                true  -> View.VISIBLE
                false -> View.GONE
            }
            false -> View.GONE
        }
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    // MARK: -

    private fun hideTeaser() {
        visibility = View.GONE
        // Records the dismissal under the key bind reads, so later binds consult the stored state.
        dialogSettings.dismiss(KEY_DIALOG)
    }

    private companion object {
        /**
         * bind and hideTeaser must use this same key for a dismissal to affect later binds.
         */
        private const val KEY_DIALOG = "navigation_my_page_teaser_view"
    }
}
