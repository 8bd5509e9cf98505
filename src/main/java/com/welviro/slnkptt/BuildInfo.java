/*
 * Holds a fixed build timestamp, built once from milliseconds since the epoch.
 */
package com.welviro.slnkptt;

import java.util.Date;

/**
 * Build timestamp.
 */
public final class BuildInfo {

    public static final Date BUILD_DATE ;

    static {
        BUILD_DATE = new Date( 1705110398231L );
    }
}
