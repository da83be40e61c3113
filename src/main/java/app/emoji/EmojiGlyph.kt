package app.emoji

/**
 * An emoji glyph with its flags.
 */
class EmojiGlyph(val flags: Int)
