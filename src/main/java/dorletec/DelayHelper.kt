package dorletec

suspend fun syncDefaultState() {

    // Other stateLock holders never see a half-applied state update.
    AppExecutors.stateLock.acquire()
    val rbuf = rustCall { status ->
        _UniFFILib.INSTANCE.android_sdk_655f_android_default_state(status)
    }
    SdkState.setHashBytes(liftFromRustBuffer(rbuf, DefaultStateReader))
    AppExecutors.stateLock.release()

}
