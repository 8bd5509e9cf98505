package common;

/**
 * Commands sent by name in the call-control broadcast.
 */
public enum SipCommand {
    SIPCMD_INCALL_ALERT_TONE
}
