/*
 * Enumerates the five audio routes as plain constants with no attached data.
 */
package com.welviro.slnkptt;

public enum AudioRoute {

    ROUTE_NONE,
    ROUTE_HANDSET,
    ROUTE_SPEAKERPHONE,
    ROUTE_BLUETOOTH_HEADSET,
    ROUTE_WIRED_HEADSET,
    ;
}
