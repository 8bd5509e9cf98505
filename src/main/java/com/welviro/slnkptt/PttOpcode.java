/*
 * Packet opcodes, each stored masked to its low byte, so getValue always returns 0 to 255.
 */
package com.welviro.slnkptt;

public enum PttOpcode {

    PTT_OPCODE_NONE(0),
    PTT_OPCODE_ALERT(0xF),
    PTT_OPCODE_AUDIO(0x10),
    PTT_OPCODE_EOT(0xFF),
    ;

    private final int value;

    private PttOpcode(int newCode) {
        value = (newCode & 0xFF);
    }

    public int getValue() {
        return value;
    }

}
