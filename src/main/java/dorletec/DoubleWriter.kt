package dorletec

import java.nio.ByteBuffer

/**
 * Writes a Double into the buffer.
 */
class DoubleWriter(private val value: Double) : (ByteBuffer) -> Unit {
    /**
     * Writes eight bytes in the buffer's byte order, advancing the position.
     */
    override fun invoke(bbuf: ByteBuffer) {
        bbuf.putDouble(value)
    }
}
