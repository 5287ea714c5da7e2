/*
 * Reads an Int count, then that many doubles in order via FfiConverterDouble.
 */
package dorletec

import java.nio.ByteBuffer

public object DoubleListDecoder: (ByteBuffer) -> List<Double> {
    override fun invoke(buf: ByteBuffer): List<Double> {
        val len = buf.getInt()
        return List<Double>(len) {
            FfiConverterDouble.read(buf)
        }
    }
}
