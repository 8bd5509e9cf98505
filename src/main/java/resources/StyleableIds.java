/*
 * Holds index constants and fixed integer attribute arrays as compile-time values. Several arrays
 * share entries.
 */
package resources;

public final class StyleableIds {
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
    /**
     * startIndex and endIndex reuse the values 0 and 1, and both fit within the two-entry arrays.
     */
    public static final int startIndex = 0;
    public static final int endIndex = 1;
    public static final int[] styleAttrs = {
            16843173, 16843551,
            16844359, 2130968626,
            2130969155
    };
    public static final int[] layoutAttrs = {
            2130969045, 2130969046, 2130969047, 2130969048,
            2130969049, 2130969050, 2130969051
    };
    public static final int[] viewAttrs = {
            16844082, 16844083,
            16844095, 16844143,
            16844144, 2130969043, 2130969052, 2130969053, 2130969054,
            2130969735
    };
    public static final int[] groupAttrs = {
            16842755, 16842960,
            16842961
    };
    /**
     * shortAttrs holds the first and third entries of groupAttrs.
     */
    public static final int[] shortAttrs = {
            16842755, 16842961
    };
    public static final int[] textAttrs = {
            16843165, 16843166,
            16843169, 16843170,
            16843171, 16843172,
            16843265, 16843275,
            16844048, 16844049,
            16844050,
            16844051
    };
    /**
     * paddingAttrs shares its first value with the first entry of styleAttrs.
     */
    public static final int[] paddingAttrs = {
            16843173, 16844052
    };
}
