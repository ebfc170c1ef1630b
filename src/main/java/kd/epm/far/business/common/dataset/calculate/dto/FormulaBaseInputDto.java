/*
 * Holds the inputs of a formula-based dataset calculation: the expression content and its type,
 * model identity, row and column dimensions, grouping, ordering, top-n, amount dimensions and
 * dimension infos. An imported dataset definition can come either as a ready DatasetDataVo or as a
 * JSON string in data. getPropertyList and getCustomFilter parse that string on first use and
 * cache the result in datasetDataVo, so later calls, and the other of the two getters, reuse it.
 * The list fields start empty and isAsc starts true, which lets callers add to them without
 * setting them first.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetInput;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 公式Dto
 */
public class FormulaBaseInputDto implements IDataSetInput {

    /**
     *  表达式 id
     */
    private Long uuid;
    /**
     * 公式类型
     */
    private String type;
    /**
     * 公式所在模型-引用模型
     */
    private String modelShowNumber;
    /**
     * 所在模型 ID
     */
    private Long modelId;

    /**
     * 所在模型 类型
     */
    private String modelType;
    /**
     * 表达式内容，类似 C2+Beja
     */
    private String content;

    /**
     * 行列维度
     */
    private Set<String> rowColDim;

    /**
     * 分组属性
     */
    private List<String> groupList = new ArrayList<>(2);
    /**
     * 排序属性
     **/
    private List<String> orderList = new ArrayList<>(2);
    /**
     * 排序取前n条
     **/
    private int top;
    /**
     * 是否升序，默认true
     */
    private boolean isAsc = true;

    /**
     * 金额维度
     */
    private List<String> moneyList = new ArrayList<>(2);

    /**
     * 扩展模型编码
     */
    private String extendsModelNumber;

    /**
     * 数据集Id
     */
    private Long datasetId;

    /**
     * 维度信息
     */
    private List<DimensionInfo> dimensionInfos = new ArrayList<>(20);


    /**
     *  导入数据集 定义
     */
    private DatasetDataVo datasetDataVo;

    /*
     *json 转换 datasetDataVo
     */
    private String data;

    private String fmoney;

    private Long componentId;

    /**
     * Leaves uuid, type and content null; only the four-argument constructor assigns them.
     */
    public FormulaBaseInputDto() {
    }

    /**
     * Generates a fresh global id for the expression. The other fields keep their defaults: empty
     * lists, top 0 and ascending order.
     */
    public FormulaBaseInputDto(String modelShowNumber, Long modelId, String content, String type) {
        this.uuid = GlobalIdUtil.genGlobalLongId();
        this.modelId = modelId;
        this.modelShowNumber = modelShowNumber;
        this.content = content;
        this.type = type;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    /**
     * type can be set only through the four-argument constructor, because there is no setter.
     */
    @Override
    public String getType() {
        return type;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored list itself, so callers that add to it change this DTO.
     */
    public List<String> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<String> groupList) {
        this.groupList = groupList;
    }

    public List<String> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<String> orderList) {
        this.orderList = orderList;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean getIsAsc() {
        return isAsc;
    }

    public void setIsAsc(boolean isAsc) {
        this.isAsc = isAsc;
    }

    public List<String> getMoneyList() {
        return moneyList;
    }

    public void setMoneyList(List<String> moneyList) {
        this.moneyList = moneyList;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        // A setter may have stored null, so the list is recreated on read and callers always get a
        // non-null list.
        if (dimensionInfos == null) {
            dimensionInfos = new ArrayList<>(20);
        }
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public DatasetDataVo getDatasetDataVo() {
        return datasetDataVo;
    }

    public void setDatasetDataVo(DatasetDataVo datasetDataVo) {
        this.datasetDataVo = datasetDataVo;
    }

    public List<DatasetPropertyVo> getPropertyList() {
        // When data is empty, this returns an empty list even if a datasetDataVo was set directly.
        if(StringUtils.isEmpty(this.data)){
            return Collections.emptyList();
        }

        // Once datasetDataVo is set or parsed, it is reused; changing data afterwards does not
        // change what this returns.
        if(Objects.nonNull(datasetDataVo)){
            return datasetDataVo.getColumns();
        }

        // The JSON is parsed only when no value is cached. The parsed object is stored, so
        // getCustomFilter can reuse it.
        datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        if(Objects.isNull(datasetDataVo)){
            // When the JSON parses to null, this returns null rather than an empty list.
            return null;
        }
        return datasetDataVo.getColumns();
    }

    public QFilter getCustomFilter() {
        // Follows the same rules as getPropertyList: empty data gives null, a cached DatasetDataVo
        // is reused, and otherwise data is parsed and cached before its serialized filter is
        // returned.
        if(StringUtils.isEmpty(this.data)){
            return null;
        }

        if(Objects.nonNull(datasetDataVo)){
            return datasetDataVo.getSerializedParam();
        }

        datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        if(Objects.isNull(datasetDataVo)){
            return null;
        }
        return datasetDataVo.getSerializedParam();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFmoney() {
        return fmoney;
    }

    public void setFmoney(String fmoney) {
        this.fmoney = fmoney;
    }

    public Set<String> getRowColDim() {
        return rowColDim;
    }

    public void setRowColDim(Set<String> rowColDim) {
        this.rowColDim = rowColDim;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }
}
