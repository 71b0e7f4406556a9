/*
 * Empties IssueReportHelper's severity, issue-type and incident caches through the static clear();
 * CacheStore itself keeps no state.
 */
package cache

import app.config.IssueReportHelper

/**
 * The SDK's in-memory caches of organization data; KnowNuggetsSDK clears them when its app
 * instance is cleared, so the next user or organization starts fresh.
 */
class CacheStore {
    companion object {
        fun clear() {
            IssueReportHelper.clearSeverityCache()
            IssueReportHelper.clearIssueTypesCache()
            IssueReportHelper.clearIncidentsCache()
        }
    }
}
