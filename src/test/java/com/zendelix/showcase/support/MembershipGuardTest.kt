package com.zendelix.showcase.support

import com.zendelix.sdk.PlatformServerTest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.ooieditor.UserProfileLiveData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MembershipGuardTest : PlatformServerTest() {

    private fun memberPresent(user: String, password: String, userId: String): Boolean? {
        val profile = UserProfileLiveData.get(context).apply { observeForever {} }
        logIn(user, password)
        RepositoryManager.instance(context).sync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE) {}
        awaitMain { profile.value?.id == userId }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = BaseFragment()
        activity.open(fragment, null)
        awaitMain { fragment.isResumed }
        var allowed: Boolean? = null
        MembershipGuard.whenMemberPresent(fragment) { allowed = it }
        awaitMain { allowed != null }
        return allowed
    }

    @Test
    fun letsAMemberThroughAndStopsANonMember() {
        assertEquals(true, memberPresent("anna", "anna-pw", "u1"))
        assertEquals(false, memberPresent("lena", "lena-pw", "u3"))
    }
}
