package dorletec

import java.nio.ByteBuffer
import java.nio.ByteOrder
import dorletec.RustBuffer.RustBufferHandle

/**
 * Writes values into a RustBuffer, growing it on the Rust side when it runs out of room.
 */
class RustWriter {
    private var rustBuffer: RustBufferHandle = RustBufferHandle()
    private var byteBuffer: ByteBuffer? = null

    init {
        val rbuf = RustBuffer.alloc(16)
        // Starts empty, so the first write lands at offset 0.
        rbuf.writeField("len", 0)
        updateBuffer(rbuf)
    }

    fun updateBuffer(rbuf: RustBufferHandle) {
        // Update RustBuffer object
        rustBuffer = rbuf
        // Set ByteBuffer next write pointer to current position
        byteBuffer = rbuf.data
            ?.getByteBuffer(0, rbuf.capacity.toLong())
            ?.also { bbuf ->
                bbuf.order(ByteOrder.BIG_ENDIAN)
                // Resume after the bytes already in use so earlier content is not overwritten.
                bbuf.position(rbuf.len)
            }
    }

    fun ensureAndWrite(size: Int, write: (ByteBuffer) -> Unit) {
        // Example: position 14, capacity 16, size 4 needs 18, so the buffer is grown first.
        val neededSize = byteBuffer!!.position() + size
        val rbuf = rustBuffer
        if (neededSize > rbuf.capacity) {
            // Store the bytes written so far in len so the native side knows how much is in use.
            rbuf.writeField("len", byteBuffer!!.position())
            // Ask the Rust side for a larger buffer
            val newRbuf = rustCall { status ->
                AndroidSdkBindings.lib.ffi_android_sdk_655f_rustbuffer_reserve(rbuf, size, status)
            }
            updateBuffer(newRbuf)
        }
        write(byteBuffer!!)
    }

    /**
     * Write an integer to the buffer.
     */
    fun writeInt(value: Int) = ensureAndWrite(4) { bbuf -> bbuf.putInt(value) }

    /**
     * Hands the written buffer over, its len set to the bytes written.
     */
    fun finalize(): RustBufferHandle {
        rustBuffer.writeField("len", byteBuffer!!.position())
        return rustBuffer
    }

    /**
     * Frees the buffer when writing failed.
     */
    fun discard() {
        RustBuffer.free(rustBuffer)
    }
}
