package dorletec

import java.nio.ByteBuffer

/**
 * Writes a Byte into the buffer.
 */
class ByteWriter(private val value: Byte) : (ByteBuffer) -> Unit {
    /**
     * Advances the position by one; throws when no room remains.
     */
    override fun invoke(bbuf: ByteBuffer) {
        bbuf.put(value)
    }
}
