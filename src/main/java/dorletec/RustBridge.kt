package dorletec

import java.nio.ByteBuffer

object RustBridge {

    /**
     * Frees the native buffer in every case, including when reading fails.
     */
    fun <T> liftFromBuffer(rbuf: RustBuffer.RustBufferHandle, readItem: (ByteBuffer) -> T): T {
        val buffer = rbuf.asByteBuffer()!!
        try {
            val item = readItem(buffer)
            // Every byte must be consumed; leftover bytes mean reader and writer disagree on the
            // layout.
            if (buffer.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    /**
     * On success the caller owns the returned buffer and must pass it on or free it.
     */
    fun <T> lowerToBuffer(value: T, writeItem: (T, RustWriter) -> Unit): RustBuffer.RustBufferHandle {
        val builder = RustWriter()
        try {
            writeItem(value, builder)
            return builder.finalize()
        } catch (e: Throwable) {
            // Release any partially written native buffer before rethrowing
            builder.discard();
            throw e;
        }
    }

    /**
     * Returns the checksum as a string produced by the native code.
     */
    fun computeChecksum(dataIn: List<UByte>): String {
        return FfiConverterString.lift(
            rustCall { status -> AndroidSdkBindings.lib.android_sdk_655f_checksum(FfiConverterSequenceUByte.lower(dataIn), status) }
        )
    }

    /**
     * Passes an NMEA string with a coordinate to native code and returns its boolean verdict.
     */
    fun isWithinDistance(nmea: String, lat: Double, lon: Double): Boolean {
        return FfiConverterBoolean.lift(
            rustCall { status -> AndroidSdkBindings.lib.android_sdk_655f_check_dist(FfiConverterString.lower(nmea), lat, lon, status) }
        )
    }

    /**
     * The engine's position for the given state, read by index: latitude, longitude, then six
     * accuracy and motion values; NaN where the engine has none.
     */
    fun publishPositions(state: List<UByte>): List<Double> {
        return liftFromBuffer(
            rustCall { status -> AndroidSdkBindings.lib.android_sdk_655f_publish_positions(FfiConverterSequenceUByte.lower(state), status) },
            DoubleListDecoder
        )
    }

    /**
     * Hands a batch of sensor rows to the engine and returns its new state.
     */
    fun syncData(state: List<UByte>, data: List<List<Double>>): List<UByte> {
        return FfiConverterSequenceUByte.lift(
            rustCall { status -> AndroidSdkBindings.lib.android_sdk_655f_sync_data_buffer(FfiConverterSequenceUByte.lower(state), lowerToBuffer(data, NestedDoubleListEncoder), status) }
        )
    }

}
