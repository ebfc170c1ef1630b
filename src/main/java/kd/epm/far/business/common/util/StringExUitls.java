/*
 * Converts case with Locale.ENGLISH, so results do not depend on the default locale (a Turkish
 * locale, for example, changes "i"). Null is returned unchanged.
 */
package kd.epm.far.business.common.util;

import java.util.Locale;

public class StringExUitls {

    public static String toLowerCase(String strValue) {
        if (null == strValue) {
            return strValue;
        }
        strValue = strValue.toLowerCase(Locale.ENGLISH);
        return strValue;
    }

    public static String toUpperCase(String strValue) {
        if (null == strValue) {
            return strValue;
        }

        strValue = strValue.toUpperCase(Locale.ENGLISH);
        return strValue;
    }

}
