/*
 * Reads the archive CompressWorker left in the cache directory, base64-encodes it, gets a checksum
 * from the native engine and posts both in a JSON body through the shared OkHttp client, waiting
 * for the answer. UploadCallback logs that answer and deletes the archive after a 2xx response.
 * Exceptions, a missing client and non-2xx answers return Result.retry, so the archive stays in
 * place for the next run.
 */
package com.dorletec.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorletec.Sdk
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Base64
import dorletec.FileLogger
import dorletec.RustBridge
import dorletec.SdkState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class UploadWorker (
    appContext: Context,
    userParameters: WorkerParameters
) : Worker(appContext, userParameters) {

    override fun doWork() : Result {
        try {
            val cachePath = inputData.getString("key.file.cachePath")
            val fileName = inputData.getString("key.file.fileName")
            // Without this key the count is -1, and it is sent as an Int.
            val count = inputData.getLong("key.data.count", -1)

            // A null cachePath leaves path null, so readAllBytes throws and the outer catch
            // retries.
            val path = cachePath?.let { Paths.get(it, "$fileName.tar.gz") }

            val bytes = Files.readAllBytes(path)
            val payload = Base64.getEncoder().encodeToString(bytes)

            // toUByte keeps each byte's bits, so -1 becomes 255 for the checksum.
            var bytesUB : MutableList<UByte> = mutableListOf()
            for (b in bytes) {
                bytesUB.add(b.toUByte())
            }

            val checksum = RustBridge.computeChecksum(bytesUB)

            FileLogger.log("Uploading: $fileName", "INFO", true)

            val payloadObj = JSONObject().apply {
                try {
                    put("os", "android_compressed")
                    put("api_key", SdkState.apiKey)
                    put("message", payload)
                    put("device_uuid", Sdk.deviceUUID)
                    put("file_name", "$fileName.tar.gz")
                    put("checksum", checksum)
                    put("count", count.toInt())

                    // The journey UUID is the second underscore-separated part of the file name
                    if (fileName != null) {
                        // A name such as "a_b_c" gives "b". A name with no underscore throws an
                        // index error, which the JSONException catch does not take, so the outer
                        // catch retries.
                        val journey = fileName.split("_")
                        put("journey_uuid", journey[1])
                    }
                } catch (e: JSONException) {
                    // A failing put is only printed, and the body is sent without the keys after
                    // it.
                    e.printStackTrace()
                }
            }

            val JSON = "application/json; charset=utf-8".toMediaType();
            val body = payloadObj.toString().toRequestBody(JSON)

            val request = Request.Builder()
                .url("https://api.location-sdk.example/sdk")
                .post(body)
                .build()

            val client = SdkState.httpClient
            if (client == null) {
                FileLogger.log("uploadWorker | httpClient is null", "ERROR", false)
                return Result.retry()
            }

            // The call waits for the server's answer, which UploadCallback logs; only a 2xx answer
            // succeeds, a failed call or any other answer is retried.
            val call = client.newCall(request)
            val callback = UploadCallback(fileName, path)
            val response = try {
                call.execute()
            } catch (e: IOException) {
                callback.onFailure(call, e)
                return Result.retry()
            }
            callback.onResponse(call, response)

            // Success is judged on the same response the callback checked, so a successful result
            // and deletion of the archive go together.
            return if (response.isSuccessful) Result.success() else Result.retry()
        } catch (e: Exception) {
            return Result.retry()
        }
    }
}
