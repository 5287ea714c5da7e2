package dorletec;

import com.sun.jna.Structure;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;

/**
 * Native result struct passed across the JNA boundary.
 *
 * int code (0 success, 1 error, 2 panic)
 * RustBuffer error_buf
 */
@Structure.FieldOrder({"code", "error_buf"})
public class Result extends Structure {
    @JvmField
    public int code;
    @JvmField
    @NotNull
    public RustBuffer.RustBufferHandle error_buf = new RustBuffer.RustBufferHandle();

    // Only codes 0, 1 and 2 are mapped. Any other value makes all three checks false.
    public final boolean isSuccess() {
        return this.code == 0;
    }

    public final boolean isError() {
        return this.code == 1;
    }

    public final boolean isPanic() {
        return this.code == 2;
    }
}
