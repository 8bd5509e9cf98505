/*
 * Each public method forwards to write with a fixed android.util.Log priority, and several names
 * share a level. For example, verbose and trace both log VERBOSE, while debug, d and log all log
 * DEBUG. write builds each line as the bracketed category, the method, a colon and the message, so
 * a null message prints as the text null.
 */
package logging;

import android.util.Log;

/**
 * The app's logger: every call names a category, the tag of the class, the method and a message
 * (which may be null), and goes to android.util.Log under the tag.
 */
public final class Logger {

    private Logger() {
    }

    private static void write(int priority, String category, String tag, String method, String msg) {
        // A null tag falls back to the category. For example, tag null with category PTT is logged
        // under the tag PTT.
        Log.println(priority, tag == null ? category : tag, "[" + category + "] " + method + ": " + msg);
    }

    public static void verbose(String category, String tag, String method, String msg) {
        write(Log.VERBOSE, category, tag, method, msg);
    }

    public static void trace(String category, String tag, String method, String msg) {
        write(Log.VERBOSE, category, tag, method, msg);
    }

    public static void debug(String category, String tag, String method, String msg) {
        write(Log.DEBUG, category, tag, method, msg);
    }

    public static void d(String category, String tag, String method, String msg) {
        write(Log.DEBUG, category, tag, method, msg);
    }

    public static void log(String category, String tag, String method, String msg) {
        write(Log.DEBUG, category, tag, method, msg);
    }

    public static void info(String category, String tag, String method, String msg) {
        write(Log.INFO, category, tag, method, msg);
    }

    public static void i(String category, String tag, String method, String msg) {
        write(Log.INFO, category, tag, method, msg);
    }

    public static void notice(String category, String tag, String method, String msg) {
        // Log has no notice level, so notice is written at INFO, the same as info and i.
        write(Log.INFO, category, tag, method, msg);
    }

    public static void warn(String category, String tag, String method, String msg) {
        write(Log.WARN, category, tag, method, msg);
    }

    public static void error(String category, String tag, String method, String msg) {
        write(Log.ERROR, category, tag, method, msg);
    }

    public static void e(String category, String tag, String method, String msg) {
        write(Log.ERROR, category, tag, method, msg);
    }
}
