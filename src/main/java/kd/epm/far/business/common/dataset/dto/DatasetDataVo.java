/*
 * Holds the dataset metadata that the multi-line and single-value input builders parse from a
 * dataset's data JSON with fastjson. It carries column definitions, a serialized filter string,
 * metadata, a template, hidden column names, a source entity and a voucher object. Every member is
 * a plain accessor except getSerializedParam, which turns the stored string into a query filter.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 数据集元数据
 */
public class DatasetDataVo implements Serializable {
    /**
     * Fields have package access and no defaults, so each, columns included, stays null until set.
     */
    List<DatasetPropertyVo> columns;
    String param;
    DatasetMetadataVo metadata;
    DatasetTemplateVo template;
    Set<String> hideColumns;
    SourceEntityVo sourceEntityVo;
    DatasetVoucherVo datasetVoucherVo;

    public DatasetMetadataVo getMetadata() {
        return metadata;
    }

    public void setMetadata(DatasetMetadataVo metadata) {
        this.metadata = metadata;
    }

    public List<DatasetPropertyVo> getColumns() {
        return columns;
    }

    public void setColumns(List<DatasetPropertyVo> columns) {
        this.columns = columns;
    }

    /**
     * Returns null when param is null, empty or only whitespace; otherwise it rebuilds a new
     * QFilter from the serialized text on every call.
     */
    public QFilter getSerializedParam() {
        if (StringUtils.isBlank(param)) {
            return null;
        } else {
            return QFilter.fromSerializedString(param);
        }
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public DatasetTemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(DatasetTemplateVo template) {
        this.template = template;
    }

    public Set<String> getHideColumns() {
        return hideColumns;
    }

    public void setHideColumns(Set<String> hideColumns) {
        this.hideColumns = hideColumns;
    }

    public SourceEntityVo getSourceEntityVo() {
        return sourceEntityVo;
    }

    public void setSourceEntityVo(SourceEntityVo sourceEntityVo) {
        this.sourceEntityVo = sourceEntityVo;
    }

    public DatasetVoucherVo getDatasetVoucherVo() {
        return datasetVoucherVo;
    }

    public void setDatasetVoucherVo(DatasetVoucherVo datasetVoucherVo) {
        this.datasetVoucherVo = datasetVoucherVo;
    }
}
