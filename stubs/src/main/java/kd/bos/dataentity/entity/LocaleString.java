// Stand-in for the host platform: a text per language; the default language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /**
     * Always reads the zh_CN text, while the platform reads the current request's language.
     */
    public String getLocaleValue() {
        String v = get(LANG);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
