package app.emoji

/**
 * Told of each emoji glyph found in a sequence; the result is what it built from them.
 */
interface EmojiCallback {
    fun handleEmoji(sequence: CharSequence, start: Int, end: Int, glyph: EmojiGlyph): Boolean

    fun getResult(): Any?
}
