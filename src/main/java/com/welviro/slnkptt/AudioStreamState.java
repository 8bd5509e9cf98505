/*
 * Plain constants for the states of an audio stream; no transitions are defined here.
 */
package com.welviro.slnkptt;

public enum AudioStreamState {

    CREATED,
    FINALIZED,
    RX,
    TX,
    STOP
}
