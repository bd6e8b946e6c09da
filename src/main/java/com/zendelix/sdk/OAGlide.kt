package com.zendelix.sdk

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

/** The app's Glide entry point (Glide's generated API for OAGlideModule): returns GlideRequests. */
object OAGlide {

    @JvmStatic
    fun get(context: Context): Glide = Glide.get(context)

    @JvmStatic
    fun with(context: Context): GlideRequests = Glide.with(context) as GlideRequests

    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = Glide.with(fragment) as GlideRequests

    @JvmStatic
    fun with(view: View): GlideRequests = Glide.with(view) as GlideRequests
}
