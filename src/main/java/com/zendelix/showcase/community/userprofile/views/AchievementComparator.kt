package com.zendelix.showcase.community.userprofile.views

import com.zendelix.sdk.objects.ooi.verbose.UserAchievement
import com.zendelix.sdk.utils.TimestampUtils

/**
 * Ranks the user's achievements by when they were earned, the earliest first; those without a
 * time come before all others.
 */
class AchievementComparator : Comparator<UserAchievement> {
    override fun compare(a: UserAchievement, b: UserAchievement): Int =
        compareValues(TimestampUtils.parse(a.achievedAt), TimestampUtils.parse(b.achievedAt))
}
