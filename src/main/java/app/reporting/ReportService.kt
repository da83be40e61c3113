package app.reporting

/**
 * Sends reports; its name tags its logger.
 */
class ReportService
