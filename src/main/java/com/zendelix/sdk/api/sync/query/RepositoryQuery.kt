package com.zendelix.sdk.api.sync.query

/**
 * A block of a repository's items: mCount items from mStartIndex (mCount -1: all).
 */
open class RepositoryQuery(@JvmField val mCount: Int = -1, @JvmField val mStartIndex: Int = 0)

class ChallengesRepositoryQuery @JvmOverloads constructor(count: Int = -1, startIndex: Int = 0) : RepositoryQuery(count, startIndex) {
    fun newBlockQuery(count: Int, startIndex: Int) = ChallengesRepositoryQuery(count, startIndex)
}
