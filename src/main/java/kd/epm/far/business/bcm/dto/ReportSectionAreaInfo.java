/*
 * Describes one report section as its original cell area, a current area and a list of float
 * areas, all held as plain serializable fields.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportSectionAreaInfo implements Serializable {

    private String originalArea;
    private String area;
    /**
     * Starts as an empty list, so getFloatAreas returns a list rather than null until a setter
     * call replaces it.
     */
    private List<String> floatAreas = new ArrayList<>(100);

    /**
     * 报表原区域
     * @return
     */
    public String getOriginalArea() {
        return originalArea;
    }

    /**
     * 报表原区域 A3:A4
     * @param originalArea
     */
    public void setOriginalArea(String originalArea) {
        this.originalArea = originalArea;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<String> getFloatAreas() {
        return floatAreas;
    }

    public void setFloatAreas(List<String> floatAreas) {
        this.floatAreas = floatAreas;
    }
}
