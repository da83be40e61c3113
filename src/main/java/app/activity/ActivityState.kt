package app.activity

/**
 * The states an activity goes through.
 */
enum class ActivityState
