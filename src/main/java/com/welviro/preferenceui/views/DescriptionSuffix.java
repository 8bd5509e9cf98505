package com.welviro.preferenceui.views;

/**
 * The role word spoken after a view's description, chosen by the descriptionSuffix attribute:
 * 0 none, 1 button, 2 edit box, 3 switch, 4 heading, 5 link.
 */
public class DescriptionSuffix {
    private static final String[] SUFFIXES = {"", "button", "edit box", "switch", "heading", "link"};

    private final int type;

    public DescriptionSuffix(int type) {
        this.type = type;
    }

    /**
     * An unknown value gives no suffix.
     */
    public String getSuffix() {
        return type >= 0 && type < SUFFIXES.length ? SUFFIXES[type] : "";
    }
}
