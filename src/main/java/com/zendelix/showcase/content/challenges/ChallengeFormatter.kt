/*
 * Turns challenge data (progress, goals, start and end dates) into display strings for a given
 * context. One DateFormatHelper instance supplies every number, date and unit formatter, and its
 * unit system decides how distances are shown. The progress and goal methods pick the first
 * non-null metric in a fixed order: distance, elevation gain, time, track count, then POIs.
 * describeTimeLeft chooses a message from daysUntil and monthsUntil, which compare parsed date
 * strings with the system clock at call time.
 */
package com.zendelix.showcase.content.challenges

import android.content.Context
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.text.FormatOptions
import com.zendelix.text.TextBuilder
import com.zendelix.units.UnitSystem
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor

class ChallengeFormatter(private val context: Context) {

    /**
     * Built once per instance and shared by every formatting method, including formatDistance's
     * unit-system check.
     */
    private val formatters = DateFormatHelper.create(context)

    /**
     * Returns an empty string for invalid progress or when no completed metric is set. Only the
     * first non-null metric is shown, so progress with both distance and time reports distance.
     * Distances come back without a unit.
     */
    fun formatProgress(challengeProgress: ChallengeProgress): String {
        if (!challengeProgress.isValid) {
            return ""
        }

        return when {
            challengeProgress.distanceCompleted != null -> {
                formatDistance(challengeProgress.distanceCompleted!!, false)
            }
            challengeProgress.elevationGainCompleted != null -> {
                String.format(formatters.elevation().format(challengeProgress.elevationGainCompleted!!))
            }
            challengeProgress.timeCompleted != null -> {
                formatters.duration().format(challengeProgress.timeCompleted!!).asText(false)
            }
            challengeProgress.trackCountCompleted != null -> {
                challengeProgress.trackCountCompleted!!.toString()
            }
            challengeProgress.poisCompleted != null -> {
                challengeProgress.poisCompleted!!.toString()
            }
            else -> ""
        }
    }

    /**
     * Null when no percentage is present; unlike the other progress methods it does not check
     * isValid.
     */
    fun formatPercentage(challengeProgress: ChallengeProgress): String? {
        return challengeProgress.percentageCompleted?.let {
            formatters.percentage().format(it).asText(FormatOptions.defaults())
        }
    }

    /**
     * Negative remaining distance, elevation and time are clamped to zero, so -120.0 remaining
     * meters shows as 0. Track and POI counts are printed unclamped.
     */
    fun formatRemaining(challengeProgress: ChallengeProgress): String {
        if (!challengeProgress.isValid) {
            return ""
        }

        return when {
            challengeProgress.distanceRemaining != null -> {
                val distance = challengeProgress.distanceRemaining!!
                formatDistance(if (distance > 0) distance else 0.0, false)
            }
            challengeProgress.elevationGainRemaining != null -> {
                val altitude = challengeProgress.elevationGainRemaining!!
                String.format(formatters.elevation().format(if (altitude > 0) altitude else 0.0))
            }
            challengeProgress.timeRemaining != null -> {
                val time = challengeProgress.timeRemaining!!
                formatters.duration().format(if (time > 0) time else 0.0).asText(false)
            }
            challengeProgress.trackCountRemaining != null -> {
                challengeProgress.trackCountRemaining!!.toString()
            }
            challengeProgress.poisRemaining != null -> {
                challengeProgress.poisRemaining!!.toString()
            }
            else -> ""
        }
    }

    /**
     * A missing participant, progress or percentage counts as not reached; any percentage of 100
     * or more counts as reached.
     */
    fun isGoalReached(challenge: Challenge): Boolean {
        return challenge.challengeParticipant != null
                && (challenge.challengeParticipant!!.progress?.percentageCompleted ?: 0.0) >= 100
    }

    /**
     * A challenge counts as over once its goal is reached, even while it is still running.
     */
    fun isChallengeOver(challenge: Challenge): Boolean {
        return isGoalReached(challenge) || challenge.isFinished
    }

    /**
     * @param challengeSnippet to describe the time left of, non-null
     * @return a short message like "starts in 2 weeks", or null
     */
    fun describeTimeLeft(challengeSnippet: ChallengeSnippet): String? {
        // The finished state is checked first. Running challenges count toward endDateTime, others
        // toward startDateTime; the relevant date is asserted non-null, so a null date throws
        // here.
        return if (!challengeSnippet.isFinished) {
            if (challengeSnippet.isRunning) {
                val days = daysUntil(challengeSnippet.endDateTime!!)
                when {
                    // Days are whole and truncated, so 1 day 23 hours gives 1. Zero or past gives
                    // null; 1 gives the one-day text; 2 to 6 give a day count; exactly 7 gives one
                    // week.
                    days <= 0 -> {
                        null
                    }
                    days <= 1 -> {
                        TextBuilder.create(context, R.string.challenges_endsIn1Day).build()
                    }
                    days <= 6 -> {
                        TextBuilder.create(context, R.string.challenges_endsInDays).withValue(days.toString()).build()
                    }
                    days == 7L -> {
                        TextBuilder.create(context, R.string.challenges_endsIn1Week).build()
                    }
                    // This covers 8 to 84 days, rounding weeks up: 10 days gives (10 + 6) / 7 = 2
                    // weeks, and 84 days gives 12. Anything longer switches to calendar months.
                    days <= 3 * 7 * 4 -> {
                        val weeks = (days + 6) / 7
                        TextBuilder.create(context, R.string.challenges_endsInWeeks).withValue(weeks.toString()).build()
                    }
                    else -> {
                        val months = monthsUntil(challengeSnippet.endDateTime!!)
                        TextBuilder.create(context, R.string.challenges_endsInMonths).withValue(months.toString()).build()
                    }
                }
            } else {
                val days = daysUntil(challengeSnippet.startDateTime!!)
                when {
                    days <= 0 -> {
                        null
                    }
                    days <= 1 -> {
                        TextBuilder.create(context, R.string.challenges_startsInDay).build()
                    }
                    days <= 6 -> {
                        TextBuilder.create(context, R.string.challenges_startsInDays).withValue(days.toString()).build()
                    }
                    days == 7L -> {
                        TextBuilder.create(context, R.string.challenges_startsIn1Week).build()
                    }
                    days <= 3 * 7 * 4 -> {
                        val weeks = (days + 6) / 7
                        TextBuilder.create(context, R.string.challenges_startsInWeeks).withValue(weeks.toString()).build()
                    }
                    else -> {
                        val months = monthsUntil(challengeSnippet.startDateTime!!)
                        TextBuilder.create(context, R.string.challenges_startsInMonths).withValue(months.toString()).build()
                    }
                }
            }
        } else {
            TextBuilder.create(context, R.string.challenges_ended).build()
        }
    }

    /**
     * Whole days from now, truncated by toDays. A date at or before now gives 0, so the absolute
     * value only ever sees a positive difference.
     */
    private fun daysUntil(dateTime: String): Long {
        val timeNow = System.currentTimeMillis()
        val timeThen = formatters.date().parse(dateTime).toMillis()

        return if (timeThen <= timeNow) 0 else TimeUnit.MILLISECONDS.toDays(abs(timeThen - timeNow))
    }

    /**
     * Counts calendar month boundaries crossed, not elapsed time, in the default Calendar time
     * zone. From 31 December to 1 January of the next year gives 1 * 12 + 0 - 11 = 1 month,
     * although only a day passes.
     */
    private fun monthsUntil(dateTime: String): Int {
        val timeNow = System.currentTimeMillis()
        val timeThen = formatters.date().parse(dateTime).toMillis()

        return if (timeThen <= timeNow) 0
        else {
            val now = Calendar.getInstance().apply { timeInMillis = timeNow }
            val then = Calendar.getInstance().apply { timeInMillis = timeThen }
            (then.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + then.get(Calendar.MONTH) - now.get(Calendar.MONTH)
        }
    }

    /**
     * Replaces every "{1}" in the template; a null goal or a goal with no metric inserts an empty
     * string.
     */
    fun fillGoalTitle(titleTemplate: String, goal: ChallengeGoal?): String {
        return titleTemplate.replace("{1}", formatGoal(goal))
    }

    /**
     * Uses the same metric priority as the progress methods. Distances include their unit, time
     * uses the duration formatter's target form, and counts go through withCount on the string
     * resources.
     */
    fun formatGoal(goal: ChallengeGoal?): String {
        if (goal == null) {
            return ""
        }

        return when {
            goal.distance != null -> {
                formatDistance(goal.distance!!, true)
            }
            goal.elevationGain != null -> {
                String.format(formatters.elevation().format(goal.elevationGain!!))
            }
            goal.time != null -> {
                formatters.duration().formatTarget(goal.time!!).asText(false)
            }
            goal.trackCount != null -> {
                TextBuilder.create(context, R.string.msg_trackN)
                    .withCount(goal.trackCount!!.toString())
                    .build()
            }
            goal.poiCount != null -> {
                TextBuilder.create(context, R.string.challenges_goal_description_pois)
                    .withCount(goal.poiCount!!.toString())
                    .build()
            }
            else -> ""
        }
    }

    /**
     * In the imperial system, distances above 1600 are divided by 1600 and floored before going to
     * the miles formatter, so 4000 gives 2.5, shown as 2. Everything else, including imperial
     * values up to 1600, goes to the meters formatter.
     */
    private fun formatDistance(distance: Double, withUnit: Boolean): String {
        val formatter = if (formatters.unitSystem() == UnitSystem.IMPERIAL && distance > 1600) {
                formatters.distance().miles(floor(distance / 1600))
            } else {
                formatters.distance().meters(distance)
            }
        return if (withUnit) formatter.asText(FormatOptions.defaults()) else formatter.asTextWithoutUnit()
    }

    /**
     * Returns an empty list when the goal has no collecting POIs. Otherwise it returns the goal's
     * POI ids followed by the ids of newly achieved entries; entries with a null id are dropped
     * and duplicates are kept.
     */
    fun getCollectingPoiIds(challenge: Challenge): List<String> {
        return if (challenge.goal?.collectingPois == null) {
            emptyList()
        } else {
            val newlyAchievedIds = challenge.challengeParticipant?.progress?.newlyAchieved?.mapNotNull { it.id }
            val goalIds = CollectionUtils.asIdList(challenge.goal?.collectingPois)

            if (newlyAchievedIds.isNullOrEmpty()) {
                goalIds
            } else {
                goalIds + newlyAchievedIds
            }
        }
    }

    companion object {
    }
}
