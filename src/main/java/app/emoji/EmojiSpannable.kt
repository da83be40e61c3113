package app.emoji

import android.text.Spannable

/**
 * A Spannable that hands on to the one it wraps.
 */
class EmojiSpannable(private val spannable: Spannable) : Spannable by spannable {
    override fun toString(): String = spannable.toString()
}
