// Stands in for the host platform: the sessions of the persons signed in.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    /** The CSRF ticket of a session: the same for the same session. */
    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
