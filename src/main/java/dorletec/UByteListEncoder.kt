/*
 * Writes the list size as an Int, then each unsigned byte in order.
 */
package dorletec

public object UByteListEncoder: (List<UByte>, RustWriter) -> Unit {
    override fun invoke(v: List<UByte>, buf: RustWriter) {
        buf.writeInt(v.size)
        v.forEach {
            FfiConverterUByte.write(it, buf)
        }
    }
}
