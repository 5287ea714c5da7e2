/*
 * Builds a one-time UploadWorker request without enqueuing it. Its input data carries the file
 * name, cache path and count, and it shares the tag used by compression work.
 */
package dorletec

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder

import com.dorletec.workers.UploadWorker

object UploadWorkFactory {
    fun createUploadRequest(
        fileName: String,
        cachePath: String,
        count: Long
    ): OneTimeWorkRequest {
        val data = Data.Builder()
            .putString("key.file.fileName", fileName)
            .putString("key.file.cachePath", cachePath)
            .putLong("key.data.count", count)
            .build()

        // With CONNECTED, WorkManager holds the work until some network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()


        return OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("tag.dorletec.worker")
            .build()
    }
}
