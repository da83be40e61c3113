package app.emoji

/**
 * An emoji glyph with its flags.
 */
class EmojiGlyph(@JvmField val flags: Int)
