/*
 * Base class giving each call state a log tag and a display name. It also provides shared logging
 * for events the state ignores, at debug level, and for events it does not expect, at error level
 * with the connection's transition history.
 */
package com.welviro.slnkptt.connectionservice;

import logging.Logger;

abstract class CallState {

   protected abstract String getLogTag();
   protected abstract String getStateName();

   void logIgnoredEvent(String event, int callId) {
      Logger.debug("PTT", getLogTag(), event,
            "Ignoring event in " + getStateName() + " state for call id = " + callId);
   }

   void logUnexpectedEvent(String event, PttConnection connection) {
      // The history is folded with reduce from an empty string, each entry prefixed by a newline,
      // so ["a", "b"] becomes "\na\nb" and an empty history adds nothing.
      String log = "Unexpected event in " + getStateName() + " state "
            + "for call id = " + connection.getCallId() + ". Previous state transitions:"
            + connection.getTransitionHistory()
            .stream().reduce("", CallState::appendLine);

      Logger.error(
            "PTT", getLogTag(), event, log);
   }

   private static String appendLine(String result, String line) {
      return result + "\n" + line;
   }

   @Override
   public String toString() {
      return getStateName();
   }
}
