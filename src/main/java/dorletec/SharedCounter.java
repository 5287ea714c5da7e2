/*
 * Holds one static int counter, starting at zero, shared by every caller.
 */
package dorletec;

public final class SharedCounter {
    public static int count;
}
