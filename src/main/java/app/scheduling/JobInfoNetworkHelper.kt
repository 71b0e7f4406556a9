package app.scheduling

import android.app.job.JobInfo
import android.net.NetworkRequest

/**
 * Applies a required network request to a [JobInfo.Builder].
 */
object JobInfoNetworkHelper {
    /**
     * A null request removes any network requirement set earlier on this builder.
     */
    fun setRequiredNetwork(builder: JobInfo.Builder, request: NetworkRequest?) {
        builder.setRequiredNetwork(request)
    }
}
