// Stands in for the host platform: the current user, org and language, from settings fpm.user.id, fpm.org.id and fpm.lang.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private final String globalSessionId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("fpm.user.id", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("fpm.org.id", "1"));
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("fpm.lang", "zh_CN"));
    }

    /** The id of the person's session: one session a run of the host. */
    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
