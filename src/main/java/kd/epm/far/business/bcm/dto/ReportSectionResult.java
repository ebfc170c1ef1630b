/*
 * Pairs a byte array of Excel data with the area info of each report section. getAreaData never
 * returns null, because the field starts as an empty list and the setter swaps a null argument for
 * a new empty one.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportSectionResult implements Serializable {

    private byte[] excelData;
    private List<ReportSectionAreaInfo> areaData = new ArrayList<>(100);

    public byte[] getExcelData() {
        return excelData;
    }

    public void setExcelData(byte[] excelData) {
        this.excelData = excelData;
    }

    public List<ReportSectionAreaInfo> getAreaData() {
        return areaData;
    }

    public void setAreaData(List<ReportSectionAreaInfo> areaData) {
        if (areaData == null) {
            areaData = new ArrayList<>(100);
        }
        this.areaData = areaData;
    }
}
