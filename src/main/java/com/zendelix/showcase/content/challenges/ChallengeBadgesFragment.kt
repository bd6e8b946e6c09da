/*
 * Shows the challenges linked to one OOI as badges and opens them when the badge area is tapped.
 * The OOI id travels as the "ooi_id" argument from newInstance to onCreate, which also obtains the
 * view model. onCreateView builds the container, and onActivityCreated starts observing the
 * challenges. Each emission goes from onChanged to onChallengesLoaded to showChallengeBadges,
 * which rebuilds the container's content: a wrapping row of badge images for several challenges,
 * or a badge, title and status button for one.
 */
package com.zendelix.showcase.content.challenges

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ChallengeBadgesViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.ListScreens
import kotlin.math.roundToInt

class ChallengeBadgesFragment : BaseFragment(), Observer<List<OoiDetailed>> {

    companion object {
        /**
         * Stores the id under "ooi_id", the only argument onCreate reads; a fragment built without
         * it makes onCreate throw.
         */
        fun newInstance(ooiId: String): ChallengeBadgesFragment {
            return ChallengeBadgesFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", ooiId)
                }
            }
        }

        /**
         * Picks the target by count: exactly one challenge opens its detail page, and any other
         * count opens a list screen titled with the challenges string that lists them by id. Its
         * only caller is the click listener in showChallengeBadges, which is set only after an
         * empty list has returned, so the list reaching here holds at least one challenge. If the
         * fragment's navigator is null, nothing opens.
         */
        private fun openChallengeList(challengeList: List<Challenge>,
            currentFragment: ChallengeBadgesFragment,
            it: View) {

            if (challengeList.size == 1) {
                // Only one item. Open it
                val challengeDetailFragment = DetailPageFragment.newInstance(challengeList[0].id, challengeList[0].type)
                currentFragment.navigator
                        ?.open(challengeDetailFragment, null)
            } else {
                // More than one item. Open a screen with challenge items
                val challengeListFragmentSlide = ListScreens.create(currentFragment.getString(com.zendelix.navigation.R.string.challenges),
                        SnippetListFragment.builder()
                                .ids(CollectionUtils.asIdList(challengeList))
                                .build(true, false))
                currentFragment.navigator
                        ?.open(challengeListFragmentSlide, null)
            }

        }

    }

    /**
     * Set in onCreate from the arguments and later passed to the view model in onActivityCreated.
     */
    private lateinit var ooiId: String

    private lateinit var viewModel: ChallengeBadgesViewModel

    /**
     * The root built in onCreateView; it is null before that, so every use goes through a safe
     * call.
     */
    private var container: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument throws here, so ooiId is always set once onCreate returns.
        ooiId = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        viewModel = ViewModelProvider(this).get(ChallengeBadgesViewModel::class.java)
    }

    /**
     * Builds the layout in code as a vertical LinearLayout that centres its children horizontally;
     * showChallengeBadges clears and refills it on each emission.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
        container = root
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner ties the subscription to the view's lifecycle, so
        // emissions stop reaching the fragment once its view is destroyed; the fragment itself is
        // the observer.
        viewModel.getChallenges(ooiId).observe(viewLifecycleOwner, this)
    }

    private fun showChallengeBadges(it: List<OoiDetailed>) {
        // Only Challenge instances count; other OOI types in the emitted list are dropped, and a
        // list with no challenges counts as empty.
        val challengeList = it.filterIsInstance<Challenge>()

        // Each emission shows the challenges anew. With no challenges, nothing is added: no badges,
        // no divider, no click listener.
        container?.removeAllViews()
        if (challengeList.isEmpty()) return

        // Sets 16dp of padding at the sides and 12dp at the top and bottom; the 12dp value is also
        // the gap to the right of each badge in the multi-challenge row.
        val horizontalPadding = DimensionUtils.dpToPx(requireContext(), 16f)
        val margin = DimensionUtils.dpToPx(requireContext(), 12f)

        // Two or more challenges get badges only; exactly one gets the detailed row in the else
        // branch.
        if (challengeList.size > 1) {
            // Display all challenges assigned to OOI
            val flexContainer = FlexboxLayout(context)
            // Badges flow left to right, wrap onto new lines when a line is full, and each line is
            // centred.
            flexContainer.flexWrap = FlexWrap.WRAP
            flexContainer.flexDirection = FlexDirection.ROW
            flexContainer.justifyContent = JustifyContent.CENTER
            flexContainer.alignItems = AlignItems.BASELINE

            flexContainer.setPadding(horizontalPadding, margin, horizontalPadding, margin)

            for (challengeObject in challengeList) {

                // Uses the first image of the first profile badge; a challenge lacking either is
                // skipped, so the row can show fewer badges than there are challenges, or none at
                // all.
                val imageId: String? = challengeObject.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
                        ?: continue

                val imageSide = DimensionUtils.dpToPx(requireContext(), 36f)
                val image = ImageView(context)
                val imageLP = FlexboxLayout.LayoutParams(imageSide, imageSide)
                imageLP.rightMargin = margin
                image.layoutParams = imageLP

                flexContainer.addView(image)

                // Loads each badge circle-cropped at low priority, showing the default badge
                // drawable while loading and on error.
                OAGlide.with(requireContext())
                        .load(OAImage.builder(imageId).build())
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)
                        .circleCrop()
                        .priority(Priority.LOW)
                        .into(image)

            }

            container?.addView(flexContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        } else {

            // One challenge assigned to OOI

            // Create container
            val oneChallengeContainer = LinearLayout(context)
            oneChallengeContainer.orientation = LinearLayout.HORIZONTAL
            oneChallengeContainer.setVerticalGravity(Gravity.CENTER_VERTICAL)
            oneChallengeContainer.setPadding(horizontalPadding, margin, horizontalPadding, margin)

            // This loop runs once, because the list has exactly one element. If that challenge has
            // no badge image, the continue adds no image, title or button, yet the empty padded
            // row is still added to the container.
            for (challengeObject in challengeList) {

                // Create image view
                val imageId: String? = challengeObject.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
                        ?: continue

                val imageSide = DimensionUtils.dpToPx(requireContext(), 36f)
                val image = ImageView(context)
                val imageLP = LinearLayout.LayoutParams(imageSide, imageSide)
                image.layoutParams = imageLP
                // The width and height passed to addView set the 36dp square the image is shown
                // at.
                oneChallengeContainer.addView(image, imageSide, imageSide)

                OAGlide.with(requireContext())
                        .load(OAImage.builder(imageId).build())
                        .placeholder(R.drawable.ic_badge_default)
                        .circleCrop().priority(Priority.LOW)
                        .into(image)

                // Create title view
                val title = TextView(context)
                title.text = challengeObject.title
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                title.setPadding(DimensionUtils.dpToPx(title.context, 20f),
                        0,
                        DimensionUtils.dpToPx(title.context, 4f),
                        0)
                title.ellipsize = TextUtils.TruncateAt.END
                title.maxLines = 1

                // A MATCH_PARENT width with weight 1 lets the title take the space left between
                // badge and button; one line with an end ellipsis keeps a long title from pushing
                // the button out.
                val titleLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                titleLP.weight = 1f
                oneChallengeContainer.addView(title, titleLP)

                // Create progress or done button depending on completed status

                val progress = challengeObject.challengeParticipant?.progress?.percentageCompleted ?: continue

                // Without participant progress, the continue above skips the button, so only badge
                // and title show. The value is rounded before the comparison: 99.5 rounds to 100
                // and shows the done button, while 99.4 rounds to 99 and shows a progress button
                // at 99.
                if (progress.roundToInt() >= 100) {
                    // Added status button
                    val done = com.zendelix.showcase.framework.views.StandardButton(ContextThemeWrapper(context,
                            R.style.AppTheme_Base_BlueGrayButton), null)
                    // The themed context gives the button the blue-gray button style, and it keeps
                    // its natural size.
                    oneChallengeContainer.addView(done, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                    done.gravity = Gravity.CENTER
                    done.textAlignment = View.TEXT_ALIGNMENT_CENTER

                    done.text = done.resources.getString(com.zendelix.navigation.R.string.done)
                    done.setCompoundDrawablesRelative(
                            ContextCompat.getDrawable(done.context, R.drawable.ic_checkmark_white_24dp),
                            null, null, null)
                } else {
                    // Progress status button
                    val progressIndicatorBtn = ProgressIndicatorButton(requireContext())

                    // The progress button is a fixed 80 by 30 dp box, unlike the wrap-content done
                    // button.
                    val progressBtnSideX = DimensionUtils.dpToPx(requireContext(), 80f)
                    val progressBtnSideY = DimensionUtils.dpToPx(requireContext(), 30f)
                    oneChallengeContainer.addView(progressIndicatorBtn, LinearLayout.LayoutParams(progressBtnSideX, progressBtnSideY))

                    val percentage: Int = challengeObject.challengeParticipant?.progress?.percentageCompleted?.roundToInt() ?: 0

                    progressIndicatorBtn.setPercentage(percentage)
                }
            }

            container?.addView(oneChallengeContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // Add divider under challenges views
        View.inflate(context, R.layout.view_divider_line, container)

        // The divider is inflated as the container's last child just before this. The listener
        // covers the whole container and captures this emission's challenge list, so a tap acts on
        // the challenges last shown.
        container?.setOnClickListener { openChallengeList(challengeList, this, it) }
    }

    /**
     * Receives each emission from the observed data, including null, and passes it on unchanged.
     */
    override fun onChanged(t: List<OoiDetailed>?) {
        onChallengesLoaded(t)
    }

    /**
     * A null list is ignored, so the views from the previous emission stay as they are.
     */
    fun onChallengesLoaded(it: List<OoiDetailed>?) {

        if (it != null) {
            showChallengeBadges(it)
        }

    }

}
