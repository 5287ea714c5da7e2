/*
 * Holds session directory state and a map from file names to files. log and logRustBuffer route
 * lines through writeToFile, which appends them to registered files in coroutines on
 * AppExecutors.ioScope. enqueueCompression queues one CompressWorker per entry in rawDir, and
 * moveStaleDirs moves subdirectories of pendingDir into rawDir. None of the fields is set here, so
 * callers must assign the directories and register files before these methods do any work.
 */
package dorletec

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.dorletec.workers.CompressWorker

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.launch

object FileLogger {

    /**
     * Each field stays null until assigned from outside; every method below skips its work while a
     * field it needs is null.
     */
    var sessionDir: File? = null
    var sessionId: UUID? = null
    var sessionTag: String? = null
    var cacheDir: File? = null
    var pendingDir: File? = null
    var rawDir: File? = null

    /**
     * Maps a bare name such as dorletec.txt to its File; writeToFile drops any line whose name has
     * no entry here, so registering a file is what enables writing to it.
     */
    val files = HashMap<String, File>()

    /**
     * Appends one CSV row to rust_bufferV1.csv, which happens only while a session is set and that
     * name is registered.
     */
    fun logRustBuffer(line: String) {
        writeToFile("rust_bufferV1.csv", line)
    }

    fun log(message: String, level: String, ignoreFilter: Boolean) {
        val now: Date = Date()
        val time = now.time.toString()
        // A line looks like "1234567890123 | INFO | started": epoch milliseconds, level, then
        // message.
        val fMessage = "$time | $level | $message"
        // Levels listed in logLevels are suppressed entirely; all other messages go to dorletec.txt,
        // and to dorletec_session.txt too unless ignoreFilter is set.
        if (!AppExecutors.logLevels.contains(level)) {
            writeToFile("dorletec.txt", fMessage)
            if (!ignoreFilter) {
                writeToFile("dorletec_session.txt", fMessage)
            }
        }
    }

    fun enqueueCompression(context: Context) {
        val rawFiles = rawDir?.listFiles()
        // rawDir is a var and cannot be smart-cast, so the loop reads it again with !!; these
        // checks keep those reads from throwing. listFiles also yields null when rawDir is not a
        // directory, and then nothing is queued.
        if (cacheDir != null && rawFiles != null && rawDir != null) {
            for (file in rawFiles) {
                // The worker receives names, not File objects: the file name without its extension
                // and the absolute raw and cache directory paths.
                val data = Data.Builder()
                    .putString("key.file.fileName", file.nameWithoutExtension)
                    .putString("key.file.rawPath", rawDir!!.absolutePath)
                    .putString("key.file.cachePath", cacheDir!!.absolutePath)
                    .build()

                val compressWork = OneTimeWorkRequestBuilder<CompressWorker>()
                    .setInputData(data)
                    .addTag("tag.dorletec.worker")
                    .build()
                // Each call enqueues a separate request per raw file with no unique name, so
                // calling this twice queues every file twice.
                WorkManager.getInstance(context).enqueue(compressWork)
            }
        }
    }

    /**
     * Only subdirectories move, and cacheDir and rawDir are skipped if they sit inside pendingDir.
     * If the target directory exists and is not empty, Files.move throws despite REPLACE_EXISTING,
     * and that exception ends the loop.
     */
    fun moveStaleDirs() {
        val pendingFiles = pendingDir?.listFiles()
        if (pendingFiles != null) {
            for (file in pendingFiles) {
                // Copied to a local so it can be null-checked once and then used in the move
                // without !!.
                val rawFile = rawDir
                if (file.exists() && file.isDirectory && file != cacheDir && file != rawFile && rawFile != null) {
                    Files.move(
                        file.toPath(),
                        Paths.get(rawFile.absolutePath, file.name),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            }
        }
    }

    fun writeToFile(name: String, data: String) {
        // dorletec.txt is written whenever its file is registered, even with no session; other names
        // also need a session dir and id.
        if (name == "dorletec.txt" && files[name] != null) {
            val file = files[name]!!
            // The caller does not wait for the write; an IOException is only printed, so that line
            // is lost.
            AppExecutors.ioScope.launch {
                try {
                    // Each entry opens, appends and closes the file; CREATE makes it if it is
                    // missing, and APPEND keeps earlier content.
                    Files.newBufferedWriter(
                        file.toPath(),
                        Charsets.UTF_8,
                        StandardOpenOption.APPEND,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE
                    ).use { writer ->
                        writer.write(data)
                        // The platform line separator ends every entry, so each call adds exactly
                        // one line.
                        writer.write(System.getProperty("line.separator"))
                    }
                } catch (e: IOException) {
                    println("Failed to write!: " + e.message)
                }
            }

        } else if ((sessionDir != null && sessionId != null) && files[name] != null) {
            // Session files take the same append path as dorletec.txt, run on the same scope.
            val file = files[name]!!
            AppExecutors.ioScope.launch {
                try {
                    Files.newBufferedWriter(
                        file.toPath(),
                        Charsets.UTF_8,
                        StandardOpenOption.APPEND,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE
                    ).use { writer ->
                        writer.write(data)
                        writer.write(System.getProperty("line.separator"))
                    }
                } catch (e: IOException) {
                    println("Failed to write!: " + e.message)
                }
            }
        }
    }

}
