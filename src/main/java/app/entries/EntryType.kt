package app.entries

/**
 * The kinds of entry.
 */
enum class EntryType
