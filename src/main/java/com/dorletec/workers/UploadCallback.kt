package com.dorletec.workers

import java.io.File
import java.io.IOException
import java.nio.file.Path
import dorletec.FileLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the upload's result and removes the archive after a 2xx answer.
 */
class UploadCallback(fileName: String?, path: Path?) : Callback {
    private val fileName = fileName
    private val path = path

    override fun onFailure(call: Call, e: IOException) {
        FileLogger.log("Failed to post to S3: $e", "WARN", true)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response body on both branches.
        response.use {
            val level : String
            val message : String

            if (!response.isSuccessful) {
                level = "WARN"
                message = "Bad post to S3: ${response.body}"
            } else {
                level = "INFO"
                message = "API Response: $response"
            }

            FileLogger.log(message, level, true)
        }

        // Runs after a 2xx response only; after any other the archive is kept for the worker's
        // retry. A null path becomes the relative path "null".
        if (response.isSuccessful) {
            FileLogger.log("Deleted ${fileName}: ${File(path.toString()).deleteRecursively()}", "INFO", true)
        }
    }
}
