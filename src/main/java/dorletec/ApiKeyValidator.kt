/*
 * Checks an API key against a remote authenticate endpoint on a background coroutine and reports
 * the outcome through a CompletableFuture<Boolean>. validateApiKey starts a loop on
 * AppExecutors.defaultScope that posts the key as JSON with OkHttp and maps each attempt to 1
 * (success with a 2xx code), 0 (any other response) or -1 (no response or an exception), retrying
 * every second while the result stays -1. A 1 completes the future with true, writes a value under
 * the key in sharedPreferences and dispatches a validated event. A 0 completes it with false,
 * writes 0 and can end the process. Either outcome reaches Sdk through onValidated, and results
 * are persisted only if sharedPreferences has been assigned.
 */
package dorletec

import android.content.SharedPreferences
import android.util.Log
import com.dorletec.Sdk
import com.dorletec.events.DorletecIsValidatedEvent
import java.time.Instant
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * This class validates the API key by a POST request (asynchronously).
 */
object ApiKeyValidator {
    var validated: Boolean = false
    /**
     * Stays null until set from outside, in which case the safe-call edits below skip persisting
     * results.
     */
    var sharedPreferences: SharedPreferences? = null

    /**
     * Runs from the thenAccept callback on whichever thread completes the future, forwarding true
     * or false to Sdk.
     */
    fun onValidated(result: Boolean): Unit {
        Sdk.setValidated(result)
    }

    /**
     * Returns at once with an incomplete future; the apiKey parameter is used only as the
     * SharedPreferences key, while the request body carries SdkState.apiKey.
     */
    fun validateApiKey(apiKey: String): CompletableFuture<Boolean> {
        val validationFuture = CompletableFuture<Boolean>().apply {

            // Launched inside apply so isDone and complete below refer to this future.
            AppExecutors.defaultScope.launch {

                // Asks again every second until the server has answered.
                while (!isDone) {
                    // Reset on every pass, so an attempt that throws or gets no response leaves -1
                    // and the loop tries again.
                    var isValid = -1
                    // Replaces the shared SdkState.httpClient with a new client on every attempt.
                    SdkState.httpClient = OkHttpClient.Builder().build()
                    try {
                        val requestBody = JSONObject().apply {
                            try {
                                put("api_key", SdkState.apiKey)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
                        val body =
                            requestBody.toString().toRequestBody(jsonMediaType)

                        val request = Request.Builder()
                            .url("https://api.locora-sdk.example/authenticate")
                            .post(body)
                            .build()

                        if (SdkState.httpClient == null) {
                            FileLogger.log("No valid HTTP Client", "ERROR", false)
                        } else {
                            // execute blocks the Default dispatcher thread until the server
                            // answers, and use closes the response afterwards.
                            SdkState.httpClient?.newCall(request)?.execute()
                                .use { response ->
                                    if (response != null) {
                                        if (!response.isSuccessful) {
                                            FileLogger.log(
                                                "Could not validate API Key | ${response.body}",
                                                "WARN",
                                                false
                                            )
                                        }
                                    }

                                    isValid = if (response != null) {
                                        // For example, a 401 gives 0 and a 204 gives 1.
                                        if (!response.isSuccessful || !(200..299).contains(response.code)) {
                                            FileLogger.log(
                                                "Invalid API Key",
                                                "WARN",
                                                false
                                            )
                                            0
                                        } else {
                                            FileLogger.log(
                                                "Valid API Key",
                                                "INFO",
                                                false
                                            )
                                            1
                                        }
                                    } else {
                                        -1
                                    }
                                }
                        }
                    } catch (e: Exception) {
                        // Do nothing! It stays -1.
                    }
                    if (isValid == 1) {
                        complete(true)
                        sharedPreferences?.edit()?.apply {
                            putLong(apiKey, Instant.EPOCH.toEpochMilli())
                            apply()
                        }
                        EventBus.dispatch(
                            EventBus.evtKeys[3],
                            DorletecIsValidatedEvent(isValidated = true)
                        )
                    } else if (isValid == 0) {
                        complete(false)
                        // The process is ended only when the SDK is running and the build flag
                        // requiring validation is set.
                        if (Sdk.isRunning()) {
                            if (BuildConfig.DORLETEC_REQUIRES_VALIDATION) {
                                Log.e("locora", "Invalid Locora API Key while Sdk is running!")
                                android.os.Process.killProcess(android.os.Process.myPid())
                            }
                        }
                        sharedPreferences?.edit()?.apply {
                            putLong(apiKey, 0L)
                            apply()
                        }
                    }
                    // Runs after every pass, so a completed future ends the loop at the next
                    // isDone check, about one second later.
                    delay(1_000L)
                }
            }
        }

        // Registered after the coroutine starts, but thenAccept still fires if the future has
        // already completed.
        validationFuture.thenAccept { onValidated(it) }
        return validationFuture
    }

}
