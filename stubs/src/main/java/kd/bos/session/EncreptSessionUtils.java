// Stands in for the host platform: urls that carry the person's session.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    /** The url with the encrypted session id in its parameter "kdedcba" (here its Base64 form). */
    public static String encryptSession(String url) {
        String session = Base64.getUrlEncoder().encodeToString(RequestContext.get().getGlobalSessionId().getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + session;
    }
}
