package com.zendelix.showcase.settings

import android.content.Context

/**
 * Whether the page that explains challenges has been shown.
 */
class ChallengeKnowledgeSettings(context: Context) {

    private val preferences = context.getSharedPreferences("challenge_knowledge", Context.MODE_PRIVATE)

    fun isShown(): Boolean = preferences.getBoolean(KEY_SHOWN, false)

    fun setShown(shown: Boolean) = preferences.edit().putBoolean(KEY_SHOWN, shown).apply()

    private companion object {
        const val KEY_SHOWN = "challenge_knowledge_page_shown"
    }
}
