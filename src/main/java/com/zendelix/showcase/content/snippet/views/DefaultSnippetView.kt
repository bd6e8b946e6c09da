package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout

/** A plain snippet row: title, category and region, facts. */
class DefaultSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView)
