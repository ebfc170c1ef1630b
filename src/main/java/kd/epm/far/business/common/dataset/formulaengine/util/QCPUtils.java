package kd.epm.far.business.common.dataset.formulaengine.util;

/**
 * Maps an operator of a fetch formula to the QCP sign of a dataset filter.
 */
public class QCPUtils {

    /**
     * "%" gives "like", "<>" gives "!=", "=", "<", ">", "<=" and ">=" stay as they are; anything
     * else, including no operator, gives "", which the caller rejects.
     */
    public static String getSigns(String op) {
        if (op == null) {
            return "";
        }
        switch (op) {
            case "=":
            case "<":
            case ">":
            case "<=":
            case ">=":
                return op;
            case "<>":
                return "!=";
            case "%":
                return "like";
            default:
                return "";
        }
    }
}
