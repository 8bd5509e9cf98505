/*
 * Kinds of key press, each carrying a fixed lowercase label returned by getLabel.
 */
package com.welviro.slnkptt;

public enum KeyPressType
{
    SHORT_PRESS("shortpress"),
    LONG_PRESS("longpress"),
    KEY_RELEASE("keyrelease"),
    ;

    private final String label;

    private KeyPressType(String newLabel) {
        this.label = newLabel;
    }

    public String getLabel() {
        return label;
    }
}
