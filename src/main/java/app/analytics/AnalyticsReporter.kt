package app.analytics

/**
 * Reports analytics events; its name tags its logger.
 */
class AnalyticsReporter
