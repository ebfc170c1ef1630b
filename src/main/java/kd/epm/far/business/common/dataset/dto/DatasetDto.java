/*
 * Holds one dataset definition as a serializable bean: its source, model, expression, measure
 * value, grouping, ordering, variables, voucher and template links, and an optional saved list in
 * manageVo. Most members are plain accessors, but the groupBy and orderBy setters clean comma
 * lists on the way in, and several getters turn null into an empty string. buildDetails reads the
 * expression, value, default value, group, order and top fields to build a localized one-line
 * summary; the pattern depends on type "1" or "2". The static pair getDefValueByName and
 * getDefValueName map between default-value codes "1"/"3" and their localized labels.
 */
package kd.epm.far.business.common.dataset.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.enums.DatasetStyleEnum;

public class DatasetDto implements Serializable {
    /**
     * Fixed so instances serialized with Java serialization stay readable while this value is
     * unchanged.
     */
    private static final long serialVersionUID = -6336548850185692921L;
    private Long discmodelId;
    private String type;
    private Long id;
    private String number;
    private Object name;
    private String nameStr;
    private String dataSrcType;
    private Long dataSrcId;
    private String dataSrcNumber;
    private Long extendsModelId;
    private String extendsModelNumber;
    private String expression;
    private String value;
    private String defValue;
    /**
     * Always written through setGroupBy, which strips blank comma entries, so a set value is never
     * null; the getter still guards null for an instance where the setter was never called.
     */
    private String groupBy;
    private String orderBy;
    private String asc;
    /**
     * Shown in the details text only when non-null and non-zero; see getTopValue.
     */
    private Integer top;
    /**
     * 作用范围
     */
    private String scope;
    /**
     * 章节ID（自定义章节）
     */
    private Long chapterId;
    /**
     * 时间维度或者变量
     */
    private String dimNum;
    private Long componentId;
    private String memberNum;
    private String ebDataset;
    private String data;
    private String tempExpression;
    /**
     * 详细描述
     */
    private String details;
    private Long permClassId;
    /**
     * DatasetStyleEnum
     */
    private String style = DatasetStyleEnum.GUIDE.getType();
    private String eventParams;
    /**
     * 元数据类型
     */
    private String metadataType;
    /**
     * pk
     */
    private Long metadataId;

    private String voucherType;

    private String voucherNumber;

    private Long voucherId;


    private boolean hasSourceOrg = false;


    private Long templateId;
    private String area;

    private Set<String> varNums;
    private Map<String, String> varMap;

    private boolean isCm=false;  // false: 默认老的；true 新的合并科目和合并对象逻辑

    /**
     * Defaults to true, so a new instance counts as savable until setSave(false) is called.
     */
    private boolean isSave=true;


    /**
     * Saved-list data (return fields, joins, renames); null until set.
     */
    private DatasetEntityVo manageVo;

    private String excludeDynaData;
    private String excludeNullData;

    private Long categoryId;

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * static field serialVersionUID
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getTempExpression() {
        return tempExpression;
    }

    public void setTempExpression(String tempExpression) {
        this.tempExpression = tempExpression;
    }

    /**
     * Compares the name, ignoring case, with the localized label under key DatasetDto_2 in the
     * current language, and returns "1" on a match. Every other input, including null and the
     * DatasetDto_3 label, gives "3", so this is the inverse of getDefValueName for both labels.
     */
    public static String getDefValueByName(String name) {
        if (ResManager.loadKDString("不区分", "DatasetDto_2", "epm-far-business", new Object[0]).equalsIgnoreCase(name)) {
            return "1";
        } else {
            return "3";
        }
    }

    /**
     * Code "1" gives the DatasetDto_2 label; anything else, including null, "3" or an unknown
     * code, gives the DatasetDto_3 label.
     */
    public static String getDefValueName(String defValue) {
        if ("1".equals(defValue)) {
            return ResManager.loadKDString("不区分", "DatasetDto_2", "epm-far-business");
        } else {
            return ResManager.loadKDString("合计值", "DatasetDto_3", "epm-far-business");
        }
    }

    /**
     * Type "1" fills three placeholders: expression, trimmed value and default-value label. Type
     * "2" fills five: expression, trimmed value, groupBy, orderBy and top. For example, type "2"
     * with expression "E", value ",m,", groupBy "a,b", orderBy "" and top 5 fills the pattern with
     * E, m, a,b, an empty string and 5.
     */
    public String buildDetails(String type) {
        if ("1".equals(type)) {
            // 维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'", "DatasetDto_0", "epm-far-business"), getExpression(), value(), getDefValueName());
        } else if ("2".equals(type)) {
            // 维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'", "DatasetDto_1", "epm-far-business"), getExpression(), value(), getGroupBy(), getOrderBy(), getTopValue());
        } else {
            // Any other type, including null, gives an empty summary rather than an exception.
            return "";
        }
    }

    /**
     * Splits on commas, drops empty or whitespace-only entries, and rejoins the rest unchanged, so
     * untrimmed entries keep their spaces. For example, "a,, ,b" gives "a,b". Null or empty input
     * gives "", and so does input with only blanks.
     */
    private String getFilteredBy(String bys) {
        if (StringUtils.isNotEmpty(bys)) {
            String[] all = bys.split(",");
            return Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim())).collect(Collectors.joining(","));
        }
        return "";
    }

    /**
     * Uses the stored type, so the result is "" while type is unset.
     */
    public String buildDetails() {
        return buildDetails(this.type);
    }

    /**
     * A null or empty default is read as "3", so an unset default shows the DatasetDto_3 label.
     */
    public String getDefValueName() {
        String defValue = getDefValue();
        if (defValue == null || defValue.isEmpty()) {
            defValue = "3";
        }
        return DatasetDto.getDefValueName(defValue);
    }

    /**
     * Returns "" for null or 0 so the summary shows no top limit; any other number, negative
     * included, prints as is, for example 10 gives "10".
     */
    private String getTopValue() {
        return getTop() != null && getTop() != 0 ? getTop() + "" : "";
    }

    /**
     * Removes at most one leading and one trailing comma. For example, ",a,b," gives "a,b" and
     * ",,a" gives ",a". A lone "," becomes "", and null or empty gives "".
     */
    public String value() {
        String value = getValue();
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.startsWith(",")) {
            value = value.substring(1);
        }
        if (value.endsWith(",")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @JsonIgnore
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    /**
     * Null becomes "" so the details text never shows the word null.
     */
    public String getExpression() {
        return Objects.isNull(expression) ? "" : expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getGroupBy() {
        return Objects.isNull(groupBy) ? "" : groupBy;
    }

    public void setGroupBy(String groupBy) {
        // Stores the filtered form, so a null argument is stored as "".
        this.groupBy = getFilteredBy(groupBy);
    }

    public String getOrderBy() {
        return Objects.isNull(orderBy) ? "" : orderBy;
    }

    public void setOrderBy(String orderBy) {
        // Same cleaning as setGroupBy; for example, "x, ,y," is stored as "x,y".
        this.orderBy = getFilteredBy(orderBy);
    }

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    public String getEventParams() {
        return eventParams;
    }

    public void setEventParams(String eventParams) {
        this.eventParams = eventParams;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    public Set<String> getVarNums() {
        return varNums;
    }

    public void setVarNums(Set<String> varNums) {
        this.varNums = varNums;
    }

    public String getNameStr() {
        return nameStr;
    }

    public void setNameStr(String nameStr) {
        this.nameStr = nameStr;
    }

    public boolean isHasSourceOrg() {
        return hasSourceOrg;
    }

    public void setHasSourceOrg(boolean hasSourceOrg) {
        this.hasSourceOrg = hasSourceOrg;
    }

    public boolean isCm() {
        return isCm;
    }

    public void setCm(boolean cm) {
        isCm = cm;
    }

    public boolean isSave() {
        return isSave;
    }

    public void setSave(boolean save) {
        isSave = save;
    }


    public String getExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(String excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public String getExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(String excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public DatasetEntityVo getManageVo() {
        return manageVo;
    }

    public void setManageVo(DatasetEntityVo manageVo) {
        this.manageVo = manageVo;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }
}
