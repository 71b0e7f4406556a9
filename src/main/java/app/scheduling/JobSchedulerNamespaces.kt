package app.scheduling

import android.app.job.JobScheduler

/**
 * Returns the scheduler scoped to WorkManager's job namespace.
 */
internal object JobSchedulerNamespaces {
    /**
     * Jobs scheduled or cancelled through the returned scheduler only see jobs in this namespace.
     */
    fun namespacedScheduler(jobScheduler: JobScheduler): JobScheduler =
        jobScheduler.forNamespace("androidx.work.systemjobscheduler")
}
