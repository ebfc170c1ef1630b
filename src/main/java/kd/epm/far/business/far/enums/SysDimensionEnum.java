/*
 * Describes system dimensions, currently only AuditTrail. Each constant holds its full and short
 * identifiers, member-tree model and table names, a sort sequence, several flags, and separate
 * model and table names for the bcm side. Values are fixed at construction and exposed through
 * getters; BASE_DIMS is a shared set kept alongside the constants.
 */
package kd.epm.far.business.far.enums;

import java.util.HashSet;
import java.util.Set;

public enum SysDimensionEnum {
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", "t_eb_StructOfAuditTrial",9,true,false, "bcm_audittrialmembertree", false, "t_bcm_StructOfAuditTrial"),
    ;

    private String number;              // 维度标识
    private String shortNumber;         // 维度短标识
    private String memberTreemodel;     // 模型标识
    private String memberTreetable;     // 树表标识
    private int dseq;                   // 维度排序
    private boolean isEbDimension;      // 是否是eb维度
    private boolean isDeprecated;       // 是否废弃

    private String bcmMembermodel;     // bcm模型标识
    private String bcmMemberTreetable;     // bcm树表标识

    private boolean hasView;

    /**
     * Argument order differs from field order: hasView comes before the bcm tree table. AuditTrail
     * therefore gets dseq 9, isEbDimension true, isDeprecated false, bcmMembermodel
     * "bcm_audittrialmembertree", hasView false and bcmMemberTreetable "t_bcm_StructOfAuditTrial".
     */
    SysDimensionEnum(String number, String shortNumber, String memberTreemodel,String memberTreetabel, int dseq, boolean isEbDimension, boolean isDeprecated, String bcmMembermodel, boolean hasView, String bcmMemberTreetabel){
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetabel;
        this.dseq = dseq;
        this.isEbDimension = isEbDimension;
        this.isDeprecated = isDeprecated;
        this.bcmMembermodel = bcmMembermodel;
        this.hasView = hasView;
        this.bcmMemberTreetable = bcmMemberTreetabel;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    @Deprecated
    public String getBcmMembermodel() {
        return bcmMembermodel;
    }

    public String getNumber() {
        return this.number;
    }

    public String getShortNumber() {
        return this.shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * Sort position among dimensions; AuditTrail uses 9.
     */
    public int getDseq() {
        return dseq;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public boolean isEbDimension() {
        return isEbDimension;
    }

    public boolean isHasView() {
        return hasView;
    }

    /**
     * Starts empty and nothing in this enum adds to it, so its contents come only from callers
     * that add to this shared set; it is a HashSet, so iteration order is not defined.
     */
    public static final Set<SysDimensionEnum> BASE_DIMS = new HashSet<>();
}
