// Stands in for the host platform: the languages.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current user's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
