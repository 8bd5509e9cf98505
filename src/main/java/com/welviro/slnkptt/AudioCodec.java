/*
 * Lists audio codecs, each carrying a fixed integer code exposed both as a public field and
 * through getCode.
 */
package com.welviro.slnkptt;

public enum AudioCodec {

    CODEC_NONE(-1),

    CODEC_ULAW(0),
    CODEC_726QI(253),
    CODEC_726(254),
    CODEC_722(9),
    ;

    public final int code;

    private AudioCodec(int newCode) {
        code = newCode;
    }

    public int getCode() {
        return code;
    }
}
