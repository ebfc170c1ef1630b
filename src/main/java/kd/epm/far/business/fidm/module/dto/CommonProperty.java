/*
 * Carries the settings shared by a display module: size, title, dataset and filter references,
 * dimension members, variable parameters, legend and axis options, and two number-format maps.
 * Each format map is filled as a whole by its setter, which stores every part as a string. Typed
 * getters parse those strings back and fall back to fixed defaults while the map is empty. Most
 * other fields are plain properties with defaults set at declaration.
 */
package kd.epm.far.business.fidm.module.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.enums.AxisConfigParamsEnum;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.common.common.Pair;

/**
 * 公共属性
 */
public class CommonProperty {


    /**
     * 标题
     */
    private String title;


    /**
     * 图表宽度
     */
    private int width;

    /**
     * 图表高度
     */
    private int height;

    /**
     * 数值格式
     */
    private final Map<String, String> dataPattern = new HashMap<>(8);

    /**
     * Axis counterpart of dataPattern, keyed with axis_ names; getAxisDataPattern hands out a
     * copy, unlike getDataPattern.
     */
    private final Map<String, String> axisDataPattern = new HashMap<>(8);

    /**
     * 文本对齐方式
     */
    private String alignment = "2";

    /**
     * 数据标签
     */
    private String dataLabel = "0";

    /**
     * 数据集ID
     */
    private long datasetId;

    /**
     * 数据集Id(多数据集取数时使用)
     */
    private long datasetMultiId;

    /**
     * 数据集过滤项值
     */
    private List<DatasetFilterItem> datasetFilterItems;

    /**
     * 维度信息Map<维度编码,成员信息(ID,成员编码)>
     */
    private Map<String, Pair<Long, String>> dimInfos = new HashMap<>(16);

    /**
     * 变量参数
     */
    private Map<String, Object> varParams = new HashMap<>();

    /**
     * 报表维度信息
     */
    private List<Map<String, String>> reportDims = new ArrayList<>();

    /**
     * Boxed as Long, so unlike datasetId this and dimDatasetId can be null when unset.
     */
    private Long varDatasetId;

    private Long dimDatasetId;

    /**
     * Title, axis and legend font sizes all default to 10.
     */
    private int titileSize = 10;

    private int axisSize = 10;

    private int legendSize = 10;

    private boolean legendVisibale;

    private boolean legendOverlay;

    private String legendPosition;


    private String columntype = "1";

    /**
     * Built from the string "1.0", so the default keeps a scale of one decimal place.
     */
    private BigDecimal widthrate = new BigDecimal("1.0");
    // 是否显示网点线
    private boolean cbxShownetline;

    // 是否显示纵向坐标轴标题
    private boolean leftAxisTitleVisible;

    // 是否显示横向坐标轴标题
    private boolean bottomAxisTitleVisible;

    public CommonProperty() {
    }

    /**
     * Sets only the five given fields; everything else keeps its declared default, and the filter
     * list is stored as passed.
     */
    public CommonProperty(String title, int width, int height, long datasetId, List<DatasetFilterItem> datasetFilterItems) {
        this.title = title;
        this.width = width;
        this.height = height;
        this.datasetId = datasetId;
        this.datasetFilterItems = datasetFilterItems;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public long getDatasetMultiId() {
        return datasetMultiId;
    }

    public void setDatasetMultiId(long datasetMultiId) {
        this.datasetMultiId = datasetMultiId;
    }

    /**
     * Reads the same field as getDatasetFilterItems; both accessor pairs read and write
     * datasetFilterItems.
     */
    public List<DatasetFilterItem> getDatesetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatesetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    public Map<String, Pair<Long, String>> getDimInfos() {
        return dimInfos;
    }

    public void setDimInfos(Map<String, Pair<Long, String>> dimInfos) {
        this.dimInfos = dimInfos;
    }

    /**
     * Recreates the map if setDimInfos left it null; a second call for the same dimension replaces
     * the earlier member.
     */
    public void addDimInfo(String dimNumber, Long memId, String memNum) {
        if (dimInfos == null) {
            dimInfos = new HashMap<>(16);
        }
        dimInfos.put(dimNumber, new Pair<>(memId, memNum));
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }

    /**
     * Uses "1" as the number type, the same value the getters return when none is stored.
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth, String currencysign) {
        setDataPattern(unit, decimal, thousandth, currencysign, "1");
    }
    /**
     * Replaces the whole format: decimal and thousandth are stored as strings, so 2 and true
     * become "2" and "true", and a null unit or sign is stored as null.
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth, String currencysign, String numbertype) {
        if (dataPattern.size() != 0) {
            dataPattern.clear();
        }
        dataPattern.put("unit", unit);
        dataPattern.put("decimal", String.valueOf(decimal));
        dataPattern.put("thousandth", String.valueOf(thousandth));
        dataPattern.put("currencysign", currencysign);
        dataPattern.put("numbertype", numbertype);
    }

    /**
     * Defaults apply only to an empty map; once any pattern is set, a missing unit key returns
     * null here.
     */
    public String getUnit() {
        if (dataPattern.size() == 0) {
            return DataPatternEnum.YUAN.getType();
        }
        return dataPattern.get("unit");
    }

    public String getUnitName() {
        if (dataPattern.size() == 0) {
            return DataPatternEnum.YUAN.getName();
        }

        return DataPatternEnum.getDataPatternByType(dataPattern.get("unit")).getName();

    }

    /**
     * Parses the stored string; a map copied in through setDataPattern(Map) without a decimal
     * entry makes Integer.parseInt throw NumberFormatException.
     */
    public int getDecimal() {
        if (dataPattern.size() == 0) {
            return 2;
        }
        return Integer.parseInt(dataPattern.get("decimal"));
    }

    public boolean getThousandth() {
        if (dataPattern.size() == 0) {
            return false;
        }
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any case.
        return Boolean.parseBoolean(dataPattern.get("thousandth"));
    }

    /**
     * Unlike unit, the currency sign and number type fall back to their defaults even when the map
     * is non-empty but lacks the key.
     */
    public String getCurrencysign() {
        if (dataPattern.size() == 0) {
            return "";
        }
        return Objects.nonNull(dataPattern.get("currencysign")) ? dataPattern.get("currencysign") : "";
    }

    public String getNumbertype() {
        if (dataPattern.size() == 0) {
            return "1";
        }
        return Objects.nonNull(dataPattern.get("numbertype")) ? dataPattern.get("numbertype") : "1";
    }

    public List<DatasetFilterItem> getDatasetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatasetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    /**
     * Returns the live map, so changes by the caller alter this object's format.
     */
    public Map<String, String> getDataPattern() {
        return dataPattern;
    }

    /**
     * Copies the entries into the existing final map instead of replacing it, so maps handed out
     * earlier by getDataPattern see the change.
     */
    public void setDataPattern(Map<String, String> map) {
        this.dataPattern.clear();
        this.dataPattern.putAll(map);
    }

    public Long getVarDatasetId() {
        return varDatasetId;
    }

    public void setVarDatasetId(Long varDatasetId) {
        this.varDatasetId = varDatasetId;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getDataLabel() {
        return dataLabel;
    }

    public void setDataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    public List<Map<String, String>> getReportDims() {
        return reportDims;
    }

    public void setReportDims(List<Map<String, String>> reportDims) {
        this.reportDims = reportDims;
    }

    public String getColumntype() {
        return columntype;
    }

    public void setColumntype(String columntype) {
        this.columntype = columntype;
    }

    public BigDecimal getWidthrate() {
        return widthrate;
    }

    public void setWidthrate(BigDecimal widthrate) {
        this.widthrate = widthrate;
    }

    public int getTitileSize() {
        return titileSize;
    }

    public void setTitileSize(int titileSize) {
        this.titileSize = titileSize;
    }

    public int getAxisSize() {
        return axisSize;
    }

    public void setAxisSize(int axisSize) {
        this.axisSize = axisSize;
    }

    public int getLegendSize() {
        return legendSize;
    }

    public void setLegendSize(int legendSize) {
        this.legendSize = legendSize;
    }

    public Long getDimDatasetId() {
        return dimDatasetId;
    }

    public void setDimDatasetId(Long dimDatasetId) {
        this.dimDatasetId = dimDatasetId;
    }

    public boolean getLegendVisibale() {
        return legendVisibale;
    }

    public void setLegendVisibale(boolean visibale) {
        this.legendVisibale = visibale;
    }

    public boolean getLegendOverlay() {
        return this.legendOverlay;
    }

    public void setLegendOverlay(boolean legendOverlay) {
        this.legendOverlay = legendOverlay;
    }

    public String getLegendPosition() {
        return legendPosition;
    }

    public void setLegendPosition(String legendPosition) {
        this.legendPosition = legendPosition;
    }

    public boolean getCbxShownetline() {
        return cbxShownetline;
    }

    public void setCbxShownetline(boolean show) {
        this.cbxShownetline = show;
    }

    public boolean getLeftAxisTitleVisible() {
        return leftAxisTitleVisible;
    }

    public void setLeftAxisTitleVisible(boolean visible) {
        this.leftAxisTitleVisible = visible;
    }

    public boolean getBottomAxisTitleVisible() {
        return bottomAxisTitleVisible;
    }

    public void setBottomAxisTitleVisible(boolean visible) {
        this.bottomAxisTitleVisible = visible;
    }

    public void setAxisDataPattern(String unit, int decimal, boolean thousandth, String currencysign) {
        setAxisDataPattern(unit, decimal, thousandth, currencysign, "1");
    }

    /**
     * Mirrors setDataPattern but writes axis_ prefixed keys into the axis map.
     */
    public void setAxisDataPattern(String unit, int decimal, boolean thousandth, String currencysign, String numbertype) {
        if (axisDataPattern.size() != 0) {
            axisDataPattern.clear();
        }

        axisDataPattern.put("axis_unit", unit);
        axisDataPattern.put("axis_decimal", String.valueOf(decimal));
        axisDataPattern.put("axis_thousand_enabled", String.valueOf(thousandth));
        axisDataPattern.put("axis_currencysign", currencysign);
        axisDataPattern.put("axis_number_type", numbertype);
    }

    /**
     * Returns a fresh copy, so changes by the caller leave the stored axis format untouched.
     */
    public Map<String, String> getAxisDataPattern() {
        Map<String, String> rst = new HashMap<>(8);
        for (Map.Entry<String, String> entry : axisDataPattern.entrySet()) {
            rst.put(entry.getKey(), entry.getValue());
        }
        return rst;
    }

    /**
     * Reads one axis setting by the enum's code and casts it to the caller's T without a check. T
     * must match the case: String for unit, unit name, currency sign and number type; Integer for
     * decimal; Boolean for thousand separators. A mismatch fails with ClassCastException where the
     * result is used. Defaults apply only while the axis map is empty, and a constant with no case
     * returns null.
     */
    public <T> T getAxisFntParamsValue(AxisConfigParamsEnum ps) {
        T rst = null;
        boolean isNull = axisDataPattern.size() == 0;

        switch (ps) {
            case axisUnit:
                if (isNull) {
                    rst = (T) DataPatternEnum.YUAN.getType();
                } else {
                    rst = (T) this.axisDataPattern.get(ps.getCode());
                }
                break;
            case axisUnitName:
                if (isNull) {
                    rst = (T) DataPatternEnum.YUAN.getName();
                } else {
                    rst = (T) DataPatternEnum.getDataPatternByType(axisDataPattern.get(ps.getCode())).getName();
                }
                break;
            case axisDecimal:
                if (isNull) {
                    rst = (T) Integer.valueOf(2);
                } else {
                    // A stored "3" becomes Integer 3; a missing entry makes parseInt throw.
                    rst = (T) Integer.valueOf(Integer.parseInt(axisDataPattern.get(ps.getCode())));
                }
                break;
            case axisThousandEnabled:
                if (isNull) {
                    rst = (T) Boolean.valueOf(false);
                } else {
                    rst = (T) Boolean.valueOf(Boolean.parseBoolean(axisDataPattern.get(ps.getCode())));
                }
                break;
            case axisCurrencySign:
                if (isNull) {
                    rst = (T) "";
                } else {
                    rst = (T) (Objects.nonNull(axisDataPattern.get(ps.getCode())) ? axisDataPattern.get(ps.getCode()) : "");
                }
                break;
            case axisNumberType:
                if (isNull) {
                    rst = (T) "1";
                } else {
                    rst = (T) (Objects.nonNull(axisDataPattern.get(ps.getCode())) ? axisDataPattern.get(ps.getCode()) : "1");
                }
                break;
            default:
        }

        return rst;
    }

}
