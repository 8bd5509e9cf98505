/*
 * Holds one fixed integer identifier as a public static constant.
 */
package app.theme;

public final class StyleRes {
   public static final int themeId = 2131689472;
}
