/*
 * Packs a raw data folder into a tar.gz archive in the cache directory, queues an upload of that
 * archive, then deletes the raw folder. The paths and the folder name come from the worker's input
 * data, and the count returned by archiving is passed on to the upload request. A missing name or
 * folder, a null path or any exception ends in Result.failure, which WorkManager does not rerun.
 */
package com.dorletec.workers

import android.content.Context
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import dorletec.FileLogger
import dorletec.TarGzUtils
import dorletec.UploadWorkFactory

class CompressWorker (
    private val context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {

    override fun doWork() : Result {

        try {
            val cachePath = inputData.getString("key.file.cachePath")
            val fileName = inputData.getString("key.file.fileName")
            val rawPath = inputData.getString("key.file.rawPath")

            // Folder "trip_1" with cache path "/c" gives "/c/trip_1.tar.gz", the same path
            // UploadWorker rebuilds from these keys.
            val compressed = File(cachePath, "$fileName.tar.gz")

            fileName ?: return Result.failure()
            val compressible = File(rawPath, fileName)

            if (!compressible.exists()) {
                FileLogger.log("Folder did not exist!: ${compressible.name}", "WARN", true)
                return Result.failure()
            }

            FileLogger.log("Compressing: $compressed", "INFO", true)
            val pointCount = TarGzUtils.archiveFiles(compressed.absolutePath, compressible)

            if (rawPath == null || cachePath == null) {
                FileLogger.log(" CompressWorker | fileName $fileName, rawPath $rawPath, cachePath $cachePath", "ERROR", false)
                return Result.failure()
            }

            WorkManager
                .getInstance(context)
                .enqueue(UploadWorkFactory.createUploadRequest(fileName, cachePath, pointCount))

            // The raw folder is removed only after the upload is queued, and a failed delete is
            // logged but still returns success.
            val deleteResult =  if (compressible.deleteRecursively()) {
                "Deleted"
            } else {
                "Failed to delete"
            }

            FileLogger.log("$deleteResult: ${compressible.name}", "INFO", true)

            return Result.success()
        } catch (e: Exception) {
            FileLogger.log("CompressWorker Error: $e", "ERROR", true)
            return Result.failure()
        }

    }
}
