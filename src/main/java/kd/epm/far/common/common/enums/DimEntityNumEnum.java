/*
 * Maps each preset consolidation dimension number to the entity of its member tree.
 * getEntieyNumByNumber does a case-insensitive linear lookup and falls back to the user-defined
 * tree.
 */
package kd.epm.far.common.common.enums;

/**
 * Consolidation (BCM) dimension numbers and the entities of their member trees.
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    AUDITTRIAL("AuditTrial", "bcm_audittrialmembertree"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    /**
     * The number is "InternalCompany" while the constant is INTERCOMPANY; lookups go by the number
     * string.
     */
    INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    MULTIGAAP("MultiGAAP", "bcm_rulemembertree"),
    DATASORT("DataSort", "bcm_datasortmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Member-tree entity of a dimension number (case ignored). Any other dimension is a
     * user-defined one.
     */
    public static String getEntieyNumByNumber(String dimNumber) {
        // "entity" matches ENTITY and returns bcm_entitymembertree; null matches nothing, because
        // equalsIgnoreCase returns false for null, and so gets the user-defined tree.
        for (DimEntityNumEnum value : values()) {
            if (value.number.equalsIgnoreCase(dimNumber)) {
                return value.entityNum;
            }
        }
        return "bcm_userdefinedmembertree";
    }
}
