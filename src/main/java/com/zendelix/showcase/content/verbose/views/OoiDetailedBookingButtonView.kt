package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.Button
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction

/**
 * The booking button of a content.
 */
object OoiDetailedBookingButtonView {

    /**
     * Makes the button book the content (the title, when given, replaces the button's text);
     * false, leaving the button as it is, when the content cannot be booked.
     */
    @JvmStatic
    fun setUp(context: Context, ooi: OoiDetailed, button: Button, title: String?, onClick: () -> Unit): Boolean {
        if (!VerboseAction.OPEN_BOOKING.isAvailable(context, ooi)) return false
        button.text = title ?: context.getString(R.string.book_now)
        button.setOnClickListener { onClick() }
        return true
    }
}
