/*
 * Holds three fixed integer resource identifiers as compile-time constants.
 */
package resources;

public final class ResourceIds {
    public static final int firstId = 2131296487;
    public static final int secondId = 2131296715;
    public static final int thirdId = 2131296829;
}
