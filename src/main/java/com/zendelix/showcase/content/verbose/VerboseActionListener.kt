package com.zendelix.showcase.content.verbose

/**
 * Receives what the user asks for on a detail page's modules.
 */
interface VerboseActionListener {
    fun onAction(action: VerboseAction)
}
