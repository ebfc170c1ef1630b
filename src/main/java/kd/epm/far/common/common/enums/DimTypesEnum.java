package kd.epm.far.common.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Preset dimensions: dimension number and short number. The first group belongs to consolidation
 * (BCM) models, the EB* group and METRIC to budget (EB) models; ACCOUNT is in both.
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    SCENARIO("Scenario", "S"),
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    PROCESS("Process", "BP"),
    CURRENCY("Currency", "C"),
    AUDITTRIAL("AuditTrial", "AT"),
    CHANGETYPE("ChangeType", "CT"),
    DATASORT("DataSort", "DS"),
    EBVERSION("Version", "V"),
    EBCURRENCY("Currency", "C"),
    EBAUDITTRIAL("AuditTrial", "AT"),
    EBCHANGETYPE("ChangeType", "CT"),
    EBINTERCOMPANY("InternalCompany", "IC"),
    EBDATATYPE("DataType", "DT"),
    METRIC("Metric", "MT");

    private final String number;
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * Number of the model's dimension with this short number (bcm_dimension). Without such a row a
     * preset short number gives the preset number, and anything else is returned as it is.
     */
    public static String getDimNumber(String shortNumber, Long modelId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("shortnumber", "=", shortNumber)});
        if (dim != null) {
            return dim.getString("number");
        }
        for (DimTypesEnum value : values()) {
            if (value.shortNumber.equals(shortNumber)) {
                return value.number;
            }
        }
        return shortNumber;
    }
}
