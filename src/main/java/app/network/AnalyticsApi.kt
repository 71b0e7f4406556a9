/*
 * Declares the Retrofit call that posts one analytics request as a JSON body to the message path
 * and suspends until the parsed response arrives.
 */
package app.network

import com.telvenor.model.AnalyticsAPIRequest
import com.telvenor.model.AnalyticsAPIResponse

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AnalyticsApi {

    @Headers(
        "Content-Type: application/json",
        "Access-Control-Allow-Origin: *"
    )
    @POST("/message")
    suspend fun postEvent(
        @Body payload: AnalyticsAPIRequest
    ): AnalyticsAPIResponse
}
