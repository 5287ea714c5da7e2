package dorletec

/**
 * Each double takes 8 bytes after the Int count.
 */
public object DoubleListEncoder: (List<Double>, RustWriter) -> Unit {
    override fun invoke(v: List<Double>, buf: RustWriter) {
        // The count first, then each double in order.
        buf.writeInt(v.size)
        v.forEach {
            FfiConverterDouble.write(it, buf)
        }
    }
}
