package dorletec

suspend fun syncDefaultState() {

    // Other dorletecMutex holders never see a half-applied state update.
    AppExecutors.dorletecMutex.acquire()
    val rbuf = rustCall { status ->
        AndroidSdkBindings.lib.android_sdk_655f_android_default_state(status)
    }
    SdkState.setHashBytes(RustBridge.liftFromBuffer(rbuf, UByteListDecoder))
    AppExecutors.dorletecMutex.release()

}
