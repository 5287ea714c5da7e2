package com.dorletec.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import dorletec.SdkState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Tells the backend that a journey is alive; a 2xx answer succeeds, anything else is retried.
 */
class TickWorker(
    appContext: Context,
    parameters: WorkerParameters
) : Worker(appContext, parameters) {

    override fun doWork(): Result {
        // Without a client the tick is retried, not failed, so it waits until one is set.
        val client = SdkState.httpClient ?: return Result.retry()
        // A missing input string is null, and org.json leaves that name out of the object.
        val payload = JSONObject()
            .put("api_key", inputData.getString("key.data.apiKey"))
            .put("journey_uuid", inputData.getString("key.data.journeyUuid"))
        val request = Request.Builder()
            .url("https://api.location-sdk.example/tick")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            // use closes the response whatever the outcome.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) Result.success() else Result.retry()
            }
        } catch (e: Exception) {
            // Any failure to get an answer, such as an unknown host, is retried.
            Result.retry()
        }
    }
}
