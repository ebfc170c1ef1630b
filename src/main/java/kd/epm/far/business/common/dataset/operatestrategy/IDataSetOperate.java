/*
 * Defines the operations a dataset editor strategy supplies: building a DatasetDto from stored
 * records, defaulting a new one, and deriving its source type. Shared default helpers fill combo
 * boxes, read trimmed single-line values from a form model, and query one record by an id field.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.common.common.Tuple;

public interface IDataSetOperate {
    /**
     * This field list also selects "data", which the guided strategy's own query leaves out.
     */
    String DATASETFIELD = "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum,ebdataset,data";

    String DEVVALUE = "3";
    String COPY_POSTFIX = "_copy";


    DatasetDto buildDataSetDto(DatasetDto datasetDto, OperationStatus status, long datasetId,Boolean isCopy);

    void buildNewDataSetDto(DatasetDto datasetDto, OperationStatus status);
    /**
     * 构建数据源类型
     *
     * @param datasetDto
     * @param dataSetSingleEntity
     */
    void buildSrcType(DatasetDto datasetDto, DynamicObject dataSetSingleEntity);


    default void buildComboEditForTuple(IFormView formView, List<Tuple<String, String, String>> data, String comboEditKey) {
        ComboEdit comboEdit = (ComboEdit) formView.getControl(comboEditKey);
        List<ComboItem> items = new ArrayList<>(16);

        if (data != null && data.size() > 0) {
            for (Tuple<String, String, String> s : data) {
                // Each tuple becomes an item labelled "p1 p2" with p3 as its value.
                items.add(new ComboItem(new LocaleString(s.p1 + " " + s.p2), s.p3));
            }
            comboEdit.setComboItems(items);
        } else {
            // Null or empty data still sets the list, which clears the combo's items.
            comboEdit.setComboItems(items);
        }
    }



    default String getStringValue(String key, IDataModel dataModel) {
        Object value = dataModel.getValue(key);
        if (value == null) {
            return "";
        } else {
            // Values are trimmed and stripped of carriage returns and line feeds, so pasted
            // multi-line text collapses to one line.
            return this.removeSpecialValue(value.toString().trim());
        }
    }

    default Long getLongValue(String key, IDataModel dataModel) {
        String stringValue = this.getStringValue(key, dataModel);
        // An empty value gives 0. Non-numeric text makes Long.valueOf throw NumberFormatException.
        return StringUtils.isEmpty(stringValue) ? 0L : Long.valueOf(stringValue);
    }

    default String removeSpecialValue(String strIn) {
        if (StringUtils.isEmpty(strIn)) {
            return strIn;
        } else {
            return strIn.replace("\r", "").replace("\n", "");
        }
    }
    default DynamicObject getDataSetDynamicObject( long filterVal,String filterField,String form,String field) {
        QFilter qFilter = new QFilter(filterField, "=", filterVal);
        // Returns at most one row matching filterField equal to filterVal, with only the listed
        // fields.
        DynamicObject dataSetSingleEntity = QueryServiceHelper.queryOne(form, field, qFilter.toArray());
        return dataSetSingleEntity;
    }
}
