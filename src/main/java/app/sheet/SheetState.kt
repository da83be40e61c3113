package app.sheet

/**
 * The state of a sheet.
 */
class SheetState(val value: Int)
