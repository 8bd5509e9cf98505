/*
 * Holds three fixed integer identifiers as public static constants.
 */
package app.layout;

public final class LayoutIds {
   public static final int buttonLayout = 2130969365;
   public static final int dialogLayout = 2130968626;
   public static final int itemLayout = 2130969155;
}
