/*
 * Maps each dimension member-tree sign to the ordered list of property keys shown for that tree,
 * with ALL carrying the full set. Callers resolve a constant with getEnumBySign, which scans
 * values() in declaration order, and then read its keys through getShowlist. Most trees come in
 * pairs, a bcm_ sign and an epm_ sign with a 1 suffix, whose lists differ in a few keys: every
 * bcm_ list ends with showdproperty and no epm_ list contains it. Every list begins with number
 * and name and includes modifier and modifytime.
 */
package kd.epm.far.business.common.enums;

public enum DmDimShowPropertyEnum {

    /**
     * ALL is the superset: every key used by any other constant appears here, plus dproperty,
     * changeway and memberid, which no other list uses.
     */
    ALL("all", new String[]{"number", "name", "effdate", "expdate", "aggoprt", "storagetype", "currency", "ctrlorg", "isinnerorg", "accounttype","drcrdirect", "datatype", "enablehisrec",
            "dchangetype", "dproperty", "changeway", "memberid", "modifier", "modifytime","bizchangetype","bizeffdate","showdproperty","vtype","versiontype","dimensionrang","description","drcrdirect1"}),

    /**
     * ENTITY1 drops ctrlorg and showdproperty from this list but keeps the other keys in the same
     * order.
     */
    ENTITY("bcm_entitymembertree", new String[]{"number", "name", "aggoprt","storagetype","currency", "ctrlorg", "isinnerorg", "bizchangetype","bizeffdate","modifier", "modifytime","showdproperty"}),
    ENTITY1("epm_entitymembertree", new String[]{"number", "name", "aggoprt","storagetype","currency", "isinnerorg", "bizchangetype","bizeffdate","modifier", "modifytime"}),

    ACCOUNT("bcm_accountmembertree", new String[]{"number", "name", "aggoprt","storagetype", "accounttype","drcrdirect", "datatype", "modifier", "modifytime","showdproperty"}),
    /**
     * Shows drcrdirect1 where ACCOUNT shows drcrdirect, besides dropping showdproperty.
     */
    ACCOUNT1("epm_accountmembertree", new String[]{"number", "name", "aggoprt","storagetype", "accounttype","drcrdirect1", "datatype", "modifier", "modifytime"}),

    PERIOD("bcm_periodmembertree", new String[]{"number", "name", "effdate", "expdate", "aggoprt", "storagetype",  "modifier", "modifytime","showdproperty"}),
    PERIOD1("epm_periodmembertree", new String[]{"number", "name", "effdate", "expdate", "aggoprt", "storagetype",  "modifier", "modifytime"}),
    /**
     * Has no bcm_ counterpart; its list matches PERIOD1 key for key.
     */
    BPERIOD("epm_bperiodmembertree", new String[]{"number", "name", "effdate", "expdate", "aggoprt", "storagetype",  "modifier", "modifytime"}),

    SCENARIO("bcm_scenemembertree", new String[]{"number", "name", "aggoprt","storagetype", "dchangetype", "modifier", "modifytime","showdproperty"}),
    /**
     * Shows enablehisrec where the bcm_ scenario tree shows dchangetype.
     */
    SCENARIO1("epm_scenemembertree", new String[]{"number", "name", "aggoprt","storagetype", "enablehisrec", "modifier", "modifytime"}),

    YEAR("bcm_fymembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    YEAR1("epm_yearmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    PROCESS("bcm_processmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    PROCESS1("epm_processmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    CURRENCY("bcm_currencymembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    CURRENCY1("epm_currencymembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    AUDITTRIAL("bcm_audittrialmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    AUDITTRIAL1("epm_audittrialmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    CHANGETYPE("bcm_changetypemembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    CHANGETYPE1("epm_changetypemembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    INTERCOMPANY("bcm_icmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    INTERCOMPANY1("epm_icmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    USERDEFINED("bcm_userdefinedmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),
    USERDEFINED1("epm_userdefinedmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"}),

    //MultiGAAP
    MULTIGAAP("bcm_rulemembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),

    VERSION("epm_versionmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","vtype"}),

    DATASORT("bcm_datasortmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),

    /**
     * The only list besides ALL without aggoprt and storagetype; it adds versiontype,
     * dimensionrang and description instead.
     */
    DATATYPE("epm_datatypemembertree", new String[]{"number", "name", "modifier", "modifytime","versiontype","dimensionrang","description"}),

    MYCOMPANY("bcm_mycompanymembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime","showdproperty"}),

    METRIC("epm_metricmembertree", new String[]{"number", "name", "aggoprt","storagetype", "modifier", "modifytime"});

    private String sign;

    private String[] showlist;


    DmDimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    /**
     * Returns the first constant whose sign equals the argument exactly, case included; there is
     * no fallback, so an unknown or null sign throws a RuntimeException whose message carries the
     * sign, e.g. "epm_yearmembertree" yields YEAR1 while "bcm_foo" throws.
     */
    public static DmDimShowPropertyEnum getEnumBySign(String sign, String appId) {
        for (DmDimShowPropertyEnum d : DmDimShowPropertyEnum.values()) {
            if (d.getSign().equals(sign)) {
                return d;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }

    public String getSign() {
        return sign;
    }


    /**
     * Returns the enum's own array, not a copy, so a change made by a caller is seen by every
     * later caller of the same constant.
     */
    public String[] getShowlist() {
        return showlist;
    }
}
