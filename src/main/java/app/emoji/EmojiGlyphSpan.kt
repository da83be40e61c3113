package app.emoji

/**
 * The span set over the range of a replaced glyph.
 */
class EmojiGlyphSpan(val glyph: EmojiGlyph)
