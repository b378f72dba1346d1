package app.analytics;

/**
 * Immutable pair of an enabled flag and a label.
 */
public final class ConsentKey {
    public final String label;
    public final boolean enabled;

    public ConsentKey(boolean enabled, String label) {
        this.enabled = enabled;
        this.label = label;
    }
}
