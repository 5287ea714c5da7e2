package dorletec;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.Nullable;

/**
 * Native buffer struct passed across the JNA boundary.
 *
 * int len
 * ptr data
 */
@Structure.FieldOrder({"len", "data"})
public class Buffer extends Structure {
    // Declared order must match the native layout that FieldOrder names; len comes before data.
    @JvmField
    public int len;
    @JvmField
    @Nullable
    public Pointer data;

    // The JNA ByValue variant, for passing or returning the struct itself instead of a pointer.
    public static final class BufferByValue extends Buffer implements Structure.ByValue {
    }
}
