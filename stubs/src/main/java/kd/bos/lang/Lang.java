// Stand-in for the host platform.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The language of the current request context. */
    public static Lang get() {
        String l = RequestContext.get().getLang();
        for (Lang v : values()) {
            if (v.name().equals(l)) {
                return v;
            }
        }
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
