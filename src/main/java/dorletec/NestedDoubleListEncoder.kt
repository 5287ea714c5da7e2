/*
 * Writes the outer list size, then each inner list through DoubleListEncoder.
 */
package dorletec

public object NestedDoubleListEncoder: (List<List<Double>>, RustWriter) -> Unit {
    override fun invoke(v: List<List<Double>>, buf: RustWriter) {
        buf.writeInt(v.size)
        v.forEach {
            DoubleListEncoder.invoke(it, buf)
        }
    }
}
