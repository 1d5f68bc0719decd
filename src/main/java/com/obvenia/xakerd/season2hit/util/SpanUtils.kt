/*
 * Wraps text in a SpannableString whose only span forwards clicks to a View.OnClickListener, so a
 * plain listener can make a piece of text clickable.
 */
package com.obvenia.xakerd.season2hit.util

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

fun makeClickableSpan(text: CharSequence, listener: View.OnClickListener): SpannableString {
    val spannableString = SpannableString(text);
    // The single span runs from 0 to text.length, covering all of text.
    spannableString.setSpan(ListenerClickableSpan(listener), 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return spannableString
}

/**
 * Adapts a View.OnClickListener to ClickableSpan, passing the clicked widget on unchanged.
 */
class ListenerClickableSpan(private val listener: View.OnClickListener) : ClickableSpan() {
    override fun onClick(widget: View) = listener.onClick(widget)
}
