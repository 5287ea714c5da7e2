/*
 * Reads an Int count, then that many unsigned bytes via FfiConverterUByte, in order.
 */
package dorletec

import java.nio.ByteBuffer

public object UByteListDecoder: (ByteBuffer) -> List<UByte> {
    override fun invoke(buf: ByteBuffer): List<UByte> {
        val len = buf.getInt()
        return List<UByte>(len) {
            FfiConverterUByte.read(buf)
        }
    }
}
