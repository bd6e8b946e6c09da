package com.zendelix.showcase.content.snippet

import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

abstract class SnippetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun getSnippet(position: Int): OoiSnippet?
}
