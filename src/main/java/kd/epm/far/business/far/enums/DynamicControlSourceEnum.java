/*
 * Tags the page or feature that invoked a dynamic control; each constant holds the string returned
 * by getSourceName.
 */
package kd.epm.far.business.far.enums;

/**
 * 动态控件调用源头标识
 */
public enum DynamicControlSourceEnum {

    /*设计页*/
    DESIGNANALYSIS("designanalysis"),
    MYANALYSIS("myanalysis"),
    THEMEANALYSIS("themeanalysis"),
    MODULEANALYSIS("moduleanalysis"),
    ICONPARAMETERS("iconparameters"),


    DATASET("dataset"),

    /**
     * Source strings do not always follow the constant names: this one is uppercase, and
     * DATASETINFO below yields "DATAINFO". Callers comparing strings must use these exact values.
     */
    DATASETDISPLAY("DATASETDISPLAY"),

    DATASETINFO("DATAINFO");
    /**
     * 标记
     */
    private String sourceName;


    DynamicControlSourceEnum(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
