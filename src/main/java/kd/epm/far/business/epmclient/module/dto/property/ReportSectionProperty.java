/*
 * Holds a report section's settings: name, range, a map from dimension code to member id, money
 * unit and decimal settings. The map starts empty and is returned by reference, so callers that
 * put into it change this object.
 */
package kd.epm.far.business.epmclient.module.dto.property;

import java.util.HashMap;
import java.util.Map;

public class ReportSectionProperty {
    private String reportName;
    private String reportRange;
    /**
     * <维度编码,成员ID>
     */
    private Map<String, Long> dimMembers = new HashMap<>(0);
    /**
     * Starts at 0, unlike the moneyUnit defaults of 1 in NumberFormat and YAxisChartProperty.
     */
    private int moneyUnit = 0;
    /**
     * Defaults to false, while decimalCount keeps its value of 2 either way; the two are stored
     * separately.
     */
    private boolean decimalEnable;
    private int decimalCount = 2;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportRange() {
        return reportRange;
    }

    public void setReportRange(String reportRange) {
        this.reportRange = reportRange;
    }

    /**
     * Returns the stored map, not a copy.
     */
    public Map<String, Long> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, Long> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public int getMoneyUnit() {
        return moneyUnit;
    }

    public void setMoneyUnit(int moneyUnit) {
        this.moneyUnit = moneyUnit;
    }

    public boolean isDecimalEnable() {
        return decimalEnable;
    }

    public void setDecimalEnable(boolean decimalEnable) {
        this.decimalEnable = decimalEnable;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }
}
