package com.zendelix.sdk.api.community

/**
 * Which of the contents recommended to the user are meant.
 */
class UserRecommendationsQuery private constructor(val type: Type) {

    enum class Type(@JvmField val mRawValue: String) { CHALLENGES("challenge") }

    class Builder {
        private var type = Type.CHALLENGES

        fun type(type: Type) = apply { this.type = type }
        fun build() = UserRecommendationsQuery(type)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
