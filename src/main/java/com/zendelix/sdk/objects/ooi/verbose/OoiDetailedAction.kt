/*
 * Declares one handle overload for each content class that OoiDetailed.of builds. A subclass's
 * apply calls action.handle(this), and because this has that subclass's static type there, Kotlin
 * picks the matching overload at compile time. A plain OoiDetailed, built for an unknown type,
 * leaves apply empty, so no handle runs.
 */
package com.zendelix.sdk.objects.ooi.verbose

/**
 * Something done with a content, by its kind: [OoiDetailed.apply] calls the handle for its class.
 */
interface OoiDetailedAction {
    /**
     * Every overload is abstract, so each implementation must cover all kinds. A new content class
     * needs a new overload here and an apply override that calls it.
     */
    fun handle(accessibilityReport: AccessibilityReport)

    fun handle(avalancheReport: AvalancheReport?)

    fun handle(basket: Basket)

    fun handle(challenge: Challenge)

    fun handle(comment: Comment)

    fun handle(condition: Condition)

    fun handle(customPage: CustomPage)

    fun handle(document: Document)

    fun handle(event: Event)

    fun handle(facility: Facility)

    fun handle(gastronomy: Gastronomy)

    fun handle(guide: Guide)

    fun handle(hut: Hut)

    fun handle(image: Image)

    fun handle(knowledgePage: KnowledgePage)

    fun handle(landingPage: LandingPage)

    fun handle(literature: Literature)

    fun handle(lodging: Lodging)

    fun handle(offer: Offer)

    fun handle(organization: Organization)

    fun handle(poi: Poi)

    fun handle(region: Region)

    fun handle(skiResort: SkiResort)

    fun handle(story: Story)

    fun handle(task: Task)

    fun handle(tour: Tour)

    fun handle(track: Track)

    fun handle(user: User)

    fun handle(webcam: Webcam)
}
