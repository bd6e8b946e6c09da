package com.zendelix.showcase.settings.privatezones

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.showcase.framework.DeviceUtils
import kotlin.math.roundToInt

/**
 * The private zones in a grid: each with its title, its radius and a delete button that tells the
 * zone's index.
 */
class PrivateZonesAdapter(private val activity: Activity) : RecyclerView.Adapter<PrivateZonesAdapter.ViewHolder>() {

    private var zones: List<PrivateZone> = listOf()
    private var onDelete: ((Int) -> Unit)? = null

    fun setOnDeleteListener(listener: (Int) -> Unit) {
        onDelete = listener
    }

    fun setPrivateZones(privateZones: List<PrivateZone>) {
        zones = privateZones
        notifyDataSetChanged()
    }

    fun getSpanCount(): Int = calculateItemSize(activity, 0)[0]

    override fun getItemCount() = zones.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_private_zone, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val zone = zones[position]
        holder.title.text = zone.title
        holder.radius.text = activity.getString(R.string.private_zone_radius_meters, (zone.distance ?: 0.0).roundToInt())
        holder.delete.setOnClickListener { onDelete?.invoke(holder.bindingAdapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.text_private_zone_title)
        val radius: TextView = view.findViewById(R.id.text_private_zone_radius)
        val delete: View = view.findViewById(R.id.button_delete_private_zone)
    }

    companion object {
        /**
         * The grid's columns (two on tablets and in landscape, else one), and the width and height
         * (half the width) of an item with [padding] pixels on each side.
         */
        @JvmStatic
        fun calculateItemSize(activity: Activity, padding: Int): IntArray {
            val spanCount = if (DeviceUtils.isTablet(activity) || DeviceUtils.isLandscape(activity)) 2 else 1
            val width = activity.resources.displayMetrics.widthPixels / spanCount - 2 * padding
            return intArrayOf(spanCount, width, width / 2)
        }
    }
}
