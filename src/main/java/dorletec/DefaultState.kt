package dorletec

/**
 * Replaces SdkState's hash bytes with the engine's default state.
 */
suspend fun syncDefaultState() {

    // Other dorletecMutex holders never see a half-applied state update; the permit is given back
    // even when the call or its decoding fails.
    AppExecutors.dorletecMutex.acquire()
    try {
        val rbuf = rustCall { status ->
            AndroidSdkBindings.lib.android_sdk_655f_android_default_state(status)
        }
        SdkState.setHashBytes(RustBridge.liftFromBuffer(rbuf, UByteListDecoder))
    } finally {
        AppExecutors.dorletecMutex.release()
    }

}
