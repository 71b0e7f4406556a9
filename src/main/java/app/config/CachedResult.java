package app.config;

/**
 * A cached lookup result of IssueReportHelper (severities, issue types, incidents).
 */
public class CachedResult {
}
