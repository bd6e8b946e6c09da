package com.zendelix.showcase.content

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.IdObject
import com.zendelix.showcase.support.OaxFragment

/**
 * The items of a fragment's list: subclasses make a row's holder and bind an item to it;
 * [recyclerAdapter] is what the RecyclerView shows.
 */
abstract class BaseItemAdapter<T>(private val fragment: Fragment, initialItems: List<T>?) {

    protected val items = initialItems.orEmpty().toMutableList()

    private val formatter by lazy { DateFormatHelper.getFormatter(fragment.requireContext()) }

    abstract fun getItemViewType(item: T): Int

    abstract fun bindItem(item: T, holder: RecyclerView.ViewHolder?)

    abstract fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    fun oax(): OAX = (fragment as? OaxFragment)?.oa ?: OAX(fragment.requireContext().applicationContext)

    fun formatter(): DateFormatHelper = formatter

    val recyclerAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun getItemViewType(position: Int) = this@BaseItemAdapter.getItemViewType(items[position])
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = this@BaseItemAdapter.createViewHolder(parent, viewType)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = this@BaseItemAdapter.bindItem(items[position], holder)
    }

    /** The position of the item with the id, or -1 (RecyclerView.NO_POSITION) for none. */
    fun getPositionById(id: String): Int = items.indexOfFirst { (it as? IdObject)?.id == id }

    fun setItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        recyclerAdapter.notifyDataSetChanged()
    }
}
