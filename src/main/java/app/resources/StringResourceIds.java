/*
 * Holds three int string resource identifiers as compile-time constants.
 */
package app.resources;

public final class StringResourceIds {
    public static final int stringIdFirst = 2131821095;
    public static final int stringIdSecond = 2131821107;
    public static final int stringIdThird = 2131821108;

}
