package common;

import android.net.Uri;

/**
 * Address of the session provider (SlnkPttProvider), which holds the one PTT session row.
 */
public class SessionUris {
    public static final String AUTHORITY = "com.welviro.slnkptt.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/session");
}
