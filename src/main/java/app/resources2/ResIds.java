/*
 * Holds one fixed integer identifier as a public static constant.
 */
package app.resources2;

public final class ResIds {
   public static final int themeId = 2131821645;
}
