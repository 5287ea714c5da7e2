package dorletec

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.utils.IOUtils

object TarGzUtils {

    /**
     * Archives the provided [files] into a .tar.gz file located in [outName].
     * Returns the number of lines of the points file among them or in a folder among them, or 0 if
     * it is not included.
     */
    fun archiveFiles(
        outName: String, vararg files: File?
    ): Long {
        var numLines: Long = 0
        // The gzip stream is closed through the tar stream's use block, which also writes the
        // archive trailer.
        val gzos = GzipCompressorOutputStream(FileOutputStream(outName))
        TarArchiveOutputStream(gzos).use { tos ->
            tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR)
            tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
            tos.setAddPaxHeadersForNonAsciiNames(true)

            files.forEach { file ->
                if (file == null) {
                    return@forEach
                }
                // Only a file with exactly this name is counted, given itself or inside a given folder;
                // if several match, the last one's count is returned.
                val points = if (file.isDirectory) File(file, "dorletec_pointsV1.csv") else file
                if (points.name == "dorletec_pointsV1.csv" && points.isFile) {
                    // Count the points in the csv file
                    Files.lines(
                        points.toPath(), StandardCharsets.UTF_8
                    ).use { numLines = it.count() }
                }

                addToArchive(tos, file, ".")

            }
        }
        return numLines
    }

    /**
     * Recursively adds a file (or directory) to the tar archive.
     */
    fun addToArchive(tos: TarArchiveOutputStream, file: File, dir: String) {
        // Entries are rooted at ".", e.g. file a.txt in directory logs becomes ./logs/a.txt.
        val entryName = dir + File.separator + file.name
        when {
            file.isFile -> {
                val tarEntry = TarArchiveEntry(file, entryName)
                tos.putArchiveEntry(tarEntry)
                FileInputStream(file).use { fis ->
                    IOUtils.copy(fis, tos)
                }
                tos.closeArchiveEntry()
            }

            file.isDirectory -> {
                // listFiles() returns null on an I/O error, in which case the directory is skipped
                // silently; empty directories get no entry.
                file.listFiles()?.forEach { currentFile ->
                    addToArchive(tos, currentFile, entryName)
                }
            }

            else -> {
                // Reached for paths that do not exist as well as special files, which are left out
                // of the archive.
                println("${file.name} is not supported")
            }
        }
    }
}
