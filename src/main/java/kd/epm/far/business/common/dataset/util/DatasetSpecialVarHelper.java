/*
 * Case-insensitive tests for the special variables $cur, $curs and $all in expression strings: as
 * the whole string, as a prefix, as a substring, or in any item of a list. Each test returns false
 * for empty input.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.util.StringExUitls;

import org.elasticsearch.common.util.set.Sets;

public class DatasetSpecialVarHelper {
    /**
     * The params set and the Display constants hold the mixed-case forms, while the matching
     * methods compare against the lowercase CUR, CURS and ALL.
     */
    public static final Set<String> params = Sets.newHashSet("$Cur","$Curs");
    public static final String CUR = "$cur";
    public static final String CURS = "$curs";
    public static final String ALL = "$all";
    public static final String CurDisplay = "$Cur";
    public static final String CursDisplay = "$Curs";
    public static final String ALLDisplay = "$All";
    public static final String SpecialChar = "$";
    /**
     * Exact match, ignoring case, with $cur or $all; "$curs" does not match.
     */
    public static boolean isEquals(String expression) {
        return isEquals(expression, CUR)||isEquals(expression, ALL);
    }

    public static boolean isEqualsCurVar(String expression) {
        return isEquals(expression, CUR);
    }
    public static boolean isEqualsCursVar(String expression) {
        return isEquals(expression, CURS);
    }
    public static boolean isStartWithCursVar(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return false;
        }
        if (StringExUitls.toLowerCase(expression).startsWith(CURS)) {
            return true;
        }
        return false;
    }
    /**
     * A string starting with "$curs" also starts with "$cur", so this is true for it too; to tell
     * them apart, isStartWithCursVar has to be checked first.
     */
    public static boolean isStartWithCurVar(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return false;
        }
        if (StringExUitls.toLowerCase(expression).startsWith(CUR)) {
            return true;
        }
        return false;
    }

    public static boolean isEqualsAllVar(String expression) {
        return isEquals(expression, ALL);
    }

    public static boolean isEquals(String expression, String key) {
        if (StringUtils.isEmpty(expression)) {
            return false;
        }
        if (expression.equalsIgnoreCase(key)) {
            return true;
        }
        return false;
    }


    /**
     * Since "$curs" contains "$cur", this is also true for an expression holding only $curs.
     */
    public static boolean isContain(String expression) {
        return isContain(expression, CUR)||isContain(expression, ALL);
    }

    public static boolean isContainCurVar(String expression) {
        return isContain(expression, CUR);
    }
    public static boolean isContainCursVar(String expression) {
        return isContain(expression, CURS);
    }
    public static boolean isContainAllVar(String expression) {
        return isContain(expression, ALL);
    }

    /**
     * Only the expression is lowercased, so key must be lowercase; passing CurDisplay ("$Cur")
     * would never match.
     */
    public static boolean isContain(String expression, String key) {
        if (StringUtils.isEmpty(expression)) {
            return false;
        }
        if (expression.toLowerCase().contains(key)) {
            return true;
        }
        return false;
    }


    public static boolean isContain(List<String> expressions) {
        return isContain(expressions, CUR)||isContain(expressions, ALL);
    }

    public static boolean isContainCurVar(List<String> expressions) {
        return isContain(expressions, CUR);
    }
    public static boolean isContainAllVar(List<String> expressions) {
        return isContain(expressions, ALL);
    }

    /**
     * True as soon as one item contains key; a null or empty list gives false.
     */
    public static boolean isContain(List<String> expressions, String key) {
        if(expressions != null && expressions.size() != 0) {
            for (String item: expressions) {
                if(isContain(item, key)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * "$" has no case, so this is a plain substring test for it.
     */
    public static boolean isContainSpecialChar(String expression) {
        return isContain(expression, SpecialChar);
    }
}
