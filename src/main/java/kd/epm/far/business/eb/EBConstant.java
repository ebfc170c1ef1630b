/*
 * Holds string constants: three dimension names (Entity, BudgetPeriod, Version) and three short
 * code strings, with no logic.
 */
package kd.epm.far.business.eb;

public class EBConstant {
    public static final String  E_Entity = "Entity";
    public static final String  P_BudgetPeriod = "BudgetPeriod";
    public static final String  V_Version = "Version";
    public static final String E = "E";
    public static final String BP = "BP";
    public static final String V = "V";

}
