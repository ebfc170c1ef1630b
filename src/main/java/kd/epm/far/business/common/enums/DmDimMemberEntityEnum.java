/*
 * Lists the dimension member tree entities of two model families: the EPM constants and the CM
 * constants prefixed BCM_. Each constant carries a dimension number, an original and a new entity
 * number, and a localized name. The two static lookups translate between original and new entity
 * numbers. In every constant the two are the same string, so a known name comes back unchanged
 * apart from case. A name that is not listed, or null, returns null.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DmDimMemberEntityEnum{
    /**
     * In each constant the second and third arguments are identical, so the ori-to-new mapping is
     * currently one to one with itself.
     */
    EPM_ENTITY("Entity", "epm_entitymembertree", "epm_entitymembertree", new MultiLangEnumBridge("组织","DmDimMemberEntityEnum_1","epm-far-business")),
    EPM_ACCOUNT("Account", "epm_accountmembertree", "epm_accountmembertree", new MultiLangEnumBridge("科目","DmDimMemberEntityEnum_2","epm-far-business")),
    EPM_SCENARIO("Scenario", "epm_scenemembertree", "epm_scenemembertree", new MultiLangEnumBridge("情景","DmDimMemberEntityEnum_3","epm-far-business")),
    EPM_YEAR("Year", "epm_yearmembertree", "epm_yearmembertree", new MultiLangEnumBridge("财年","DmDimMemberEntityEnum_4","epm-far-business")),
    EPM_PROCESS("Process", "epm_processmembertree", "epm_processmembertree", new MultiLangEnumBridge("过程","DmDimMemberEntityEnum_5","epm-far-business")),
    EPM_PERIOD("Period", "epm_periodmembertree", "epm_periodmembertree", new MultiLangEnumBridge("期间","DmDimMemberEntityEnum_6","epm-far-business")),
    //预算期间
    EPM_BPERIOD("BudgetPeriod", "epm_bperiodmembertree", "epm_bperiodmembertree",  new MultiLangEnumBridge("预算期间","DmDimMemberEntityEnum_7","epm-far-business")),
    EPM_VERSION("Version", "epm_versionmembertree", "epm_versionmembertree",  new MultiLangEnumBridge("版本","DmDimMemberEntityEnum_8","epm-far-business")),
    EPM_CURRENCY("Currency", "epm_currencymembertree", "epm_currencymembertree",  new MultiLangEnumBridge("币种","DmDimMemberEntityEnum_9","epm-far-business")),
    EPM_AUDITTRIAL("AuditTrial", "epm_audittrialmembertree", "epm_audittrialmembertree",  new MultiLangEnumBridge("线索","DmDimMemberEntityEnum_10","epm-far-business")),
    EPM_CHANGETYPE("ChangeType", "epm_changetypemembertree", "epm_changetypemembertree",  new MultiLangEnumBridge("变动类型","DmDimMemberEntityEnum_11","epm-far-business")),
    EPM_INTERCOMPANY("InternalCompany", "epm_icmembertree", "epm_icmembertree",  new MultiLangEnumBridge("往来组织","DmDimMemberEntityEnum_12","epm-far-business")),
    EPM_DATATYPE("DataType", "epm_datatypemembertree", "epm_datatypemembertree",  new MultiLangEnumBridge("数据类型","DmDimMemberEntityEnum_13","epm-far-business")),
    EPM_METRIC("Metric", "epm_metricmembertree", "epm_metricmembertree",  new MultiLangEnumBridge("度量","DmDimMemberEntityEnum_14","epm-far-business")),
    EPM_USERDEFINED("UserDefined", "epm_userdefinedmembertree", "epm_userdefinedmembertree",  new MultiLangEnumBridge("自定义","DmDimMemberEntityEnum_15","epm-far-business")),

    /* CM */
    BCM_ENTITY("Entity", "bcm_entitymembertree", "bcm_entitymembertree", new MultiLangEnumBridge("组织","DmDimMemberEntityEnum_1","epm-far-business")),
    BCM_ACCOUNT("Account", "bcm_accountmembertree", "bcm_accountmembertree", new MultiLangEnumBridge("科目","DmDimMemberEntityEnum_2","epm-far-business")),
    BCM_SCENARIO("Scenario", "bcm_scenemembertree", "bcm_scenemembertree", new MultiLangEnumBridge("情景","DmDimMemberEntityEnum_3","epm-far-business")),
    /**
     * The CM year tree is named "bcm_fymembertree", not on the same pattern as
     * "epm_yearmembertree".
     */
    BCM_YEAR("Year", "bcm_fymembertree", "bcm_fymembertree", new MultiLangEnumBridge("财年","DmDimMemberEntityEnum_4","epm-far-business")),
    BCM_PERIOD("Period", "bcm_periodmembertree", "bcm_periodmembertree", new MultiLangEnumBridge("期间","DmDimMemberEntityEnum_6","epm-far-business")),
    BCM_PROCESS("Process", "bcm_processmembertree", "bcm_processmembertree", new MultiLangEnumBridge("过程","DmDimMemberEntityEnum_5","epm-far-business")),
    BCM_CURRENCY("Currency", "bcm_currencymembertree", "bcm_currencymembertree", new MultiLangEnumBridge("币种","DmDimMemberEntityEnum_9","epm-far-business")),
    BCM_AUDITTRIAL("AuditTrial", "bcm_audittrialmembertree", "bcm_audittrialmembertree", new MultiLangEnumBridge("审计线索","DmDimMemberEntityEnum_16","epm-far-business")),
    BCM_CHANGETYPE("ChangeType", "bcm_changetypemembertree", "bcm_changetypemembertree", new MultiLangEnumBridge("变动类型","DmDimMemberEntityEnum_11","epm-far-business")),
    /**
     * MyCompany and MultiGAAP exist only in the CM family.
     */
    BCM_MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "bcm_mycompanymembertree", new MultiLangEnumBridge("我方组织","DmDimMemberEntityEnum_17","epm-far-business")),
    BCM_INTERCOMPANY("InternalCompany", "bcm_icmembertree", "bcm_icmembertree", new MultiLangEnumBridge("往来组织","DmDimMemberEntityEnum_12","epm-far-business")),
    BCM_MULTIGAAP("MultiGAAP", "bcm_rulemembertree", "bcm_rulemembertree", new MultiLangEnumBridge("多准则","DmDimMemberEntityEnum_18","epm-far-business")),
    /**
     * The CM data dimension has the number "DataSort", while EPM_DATATYPE uses "DataType".
     */
    BCM_DATATYPE("DataSort", "bcm_datasortmembertree", "bcm_datasortmembertree", new MultiLangEnumBridge("数据分类","DmDimMemberEntityEnum_19","epm-far-business")),
    BCM_USERDEFINED("UserDefined", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", new MultiLangEnumBridge("自定义","DmDimMemberEntityEnum_15","epm-far-business")),
    
    ;

    private String number;
    private String oriEntityNum;
    private String newEntityNum;

    private MultiLangEnumBridge name;

    DmDimMemberEntityEnum(String number, String oriEntityNum, String newEntityNum, MultiLangEnumBridge name) {
        this.number = number;
        this.oriEntityNum = oriEntityNum;
        this.newEntityNum = newEntityNum;
        this.name = name;
    }

    /**
     * Scans in declaration order and returns the first case-insensitive match in its stored
     * spelling. For example, "BCM_FYMEMBERTREE" gives "bcm_fymembertree". An unknown name or null
     * gives null, because equalsIgnoreCase(null) is false.
     */
    public static String getNewEntityNum(String oriEntityNum) {
        for (DmDimMemberEntityEnum value : values()) {
            if (value.oriEntityNum.equalsIgnoreCase(oriEntityNum)) {
                return value.newEntityNum;
            }
        }
        return null;
    }

    /**
     * Mirrors getNewEntityNum with the fields swapped. Because each pair is equal, both lookups
     * return the same result for the same input.
     */
    public static String getOldEntityNum(String newEntityNum) {
        for (DmDimMemberEntityEnum value : values()) {
            if (value.newEntityNum.equalsIgnoreCase(newEntityNum)) {
                return value.oriEntityNum;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

}
