package dorletec;

/**
 * Build settings of the SDK.
 */
public final class BuildConfig {
    // A rejected API key kills the host process while the SDK is running.
    public static final boolean DORLETEC_REQUIRES_VALIDATION = true;
}
