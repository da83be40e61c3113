package app.tracking

/**
 * Tracks usage; its name tags its logger.
 */
class TrackingService
