package dorletec

import java.nio.ByteBuffer

/**
 * The name JNA loads the native engine by, e.g. "android_sdk" for libandroid_sdk.so.
 */
internal fun findLibraryName(componentName: String): String = componentName

/**
 * Runs a native call with a fresh status and throws DorletecException when the engine reports an
 * error or a panic; the error buffer, when filled, holds the message as UTF-8.
 */
internal fun <U> rustCall(call: (Result) -> U): U {
    // A fresh status each call keeps an earlier error from being reported again.
    val status = Result()
    val value = call(status)
    if (status.isError() || status.isPanic()) {
        // With no error buffer the message is "no message".
        val message = if (status.error_buf.data == null) "no message" else FfiConverterString.lift(status.error_buf)
        throw DorletecException(if (status.isPanic()) "Native panic: $message" else message)
    }
    return value
}

/**
 * A top-level string crosses as its UTF-8 bytes, with no length prefix.
 */
object FfiConverterString {
    /**
     * Reads every remaining byte, since the whole buffer is the string.
     */
    fun lift(rbuf: RustBuffer.RustBufferHandle): String = RustBridge.liftFromBuffer(rbuf) { buf ->
        ByteArray(buf.remaining()).also { buf.get(it) }.toString(Charsets.UTF_8)
    }

    /**
     * Sizes by bytes, not chars: "é" takes 2.
     */
    fun lower(value: String): RustBuffer.RustBufferHandle =
        RustBridge.lowerToBuffer(value.toByteArray(Charsets.UTF_8)) { bytes, buf ->
            buf.ensureAndWrite(bytes.size) { it.put(bytes) }
        }
}

/**
 * A boolean crosses as one byte, 0 for false.
 */
object FfiConverterBoolean {
    /**
     * Any nonzero byte, e.g. 2, is true.
     */
    fun lift(value: Byte): Boolean = value.toInt() != 0
}

object FfiConverterUByte {
    /**
     * A byte of -1 reads as 255.
     */
    fun read(buf: ByteBuffer): UByte = buf.get().toUByte()

    fun write(value: UByte, buf: RustWriter) = buf.ensureAndWrite(1, ByteWriter(value.toByte()))
}

object FfiConverterDouble {
    fun read(buf: ByteBuffer): Double = buf.getDouble()

    fun write(value: Double, buf: RustWriter) = buf.ensureAndWrite(8, DoubleWriter(value))
}

/**
 * A list of unsigned bytes: an Int count, then one byte each.
 */
object FfiConverterSequenceUByte {
    fun lift(rbuf: RustBuffer.RustBufferHandle): List<UByte> = RustBridge.liftFromBuffer(rbuf, UByteListDecoder)

    fun lower(value: List<UByte>): RustBuffer.RustBufferHandle = RustBridge.lowerToBuffer(value, UByteListEncoder)
}
