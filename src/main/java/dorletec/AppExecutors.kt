/*
 * Holds process-wide coroutine scopes, a main-thread Handler and two Semaphore(1) instances, which
 * let only one holder in at a time.
 */
package dorletec

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore

object AppExecutors {
    val ioScope = CoroutineScope(Dispatchers.IO)
    val logLevels: List<String> = listOf("VERBOSE")

    val dorletecMutex = Semaphore(1)
    val stopMutex = Semaphore(1)

    // Create a Handler tied to the main thread.
    val mainHandler = Handler(Looper.getMainLooper())
    val defaultScope = CoroutineScope(Dispatchers.Default)
}
