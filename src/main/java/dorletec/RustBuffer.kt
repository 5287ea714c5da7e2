package dorletec

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

/**
 * Buffer shared with the native library: its capacity, the number of bytes in use and a
 * pointer to the data.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * JNA maps fields in the order given by FieldOrder, which must match the native struct layout.
     */
    @JvmField var capacity: Int = 0

    @JvmField var len: Int = 0

    @JvmField var data: Pointer? = null

    /**
     * Exposes only the first len bytes, not the whole capacity, and returns null when data is
     * null.
     */
    fun asByteBuffer() =
        this.data?.getByteBuffer(0L, len.toLong())?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }

    /**
     * ByValue makes JNA pass and return this struct by value instead of by pointer.
     */
    class RustBufferHandle: RustBuffer(), Structure.ByValue

    companion object {
        /**
         * Allocates a new buffer of the given size on the Rust side.
         */
        fun alloc(size: Int): RustBufferHandle {
            return rustCall { status ->
                AndroidSdkBindings.lib.ffi_android_sdk_655f_rustbuffer_alloc(
                    size,
                    status
                ).also {
                    // Rejected here so callers never get a buffer whose data cannot be viewed.
                    if ( it.data == null ) {
                        throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
                    }
                }
            }
        }

        /**
         * Releases a buffer back to the Rust side.
         */
        fun free(buf: RustBufferHandle) {
            rustCall { status ->
                AndroidSdkBindings.lib.ffi_android_sdk_655f_rustbuffer_free(buf, status)
            }
        }
    }
}
