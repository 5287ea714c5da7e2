package dorletec

import com.dorletec.Sdk

object StateRestorer {
    /**
     * Reads persisted state and restores internal flags + hash.
     */
    suspend fun restoreState() {
        val globalStateLines = SdkState.stateText.split("\n")
        for (globalState in globalStateLines) {
            val stateValues = globalState.split(",")
            // A line without a comma, such as the empty line left by a trailing newline, throws at
            // stateValues[1] for "wasRunning" but is only logged otherwise.
            when (stateValues[0]) {
                "wasRunning" -> {
                    if (stateValues[1].isNotBlank() && stateValues[1] != "null") {
                        Sdk.setRunning(stateValues[1].toBoolean())
                    }
                }

                else -> FileLogger.log("Unsupported state id: ${stateValues[0]}", "ERROR", false)
            }

        }
        // Held while the pending payload is read and cleared so another holder of dorletecMutex
        // cannot see it half-consumed.
        AppExecutors.dorletecMutex.acquire()

        if (!SdkState.pendingPayload.isBlank()
            && SdkState.pendingPayload != ""
        ) {
            // Each character becomes its low eight bits; characters above 255 are truncated.
            SdkState.setHashBytes(SdkState.pendingPayload.map { it.code.toUByte() })
            SdkState.pendingPayload = ""
        }

        AppExecutors.dorletecMutex.release()
    }
}
