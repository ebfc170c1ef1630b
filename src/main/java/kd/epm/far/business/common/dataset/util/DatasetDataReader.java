/*
 * Static lookups that load model, dataset, single-formula, multi-value formula and variable
 * records through the platform's cached business-data service, each with a fixed property list.
 * The single-record getters return null for an id that LongUtil rejects. When showException is
 * true they log and throw a localized KDBizException if nothing is found. The one-argument
 * overloads pass true. Batch getters return an empty result for null or empty input without
 * querying. getTypeBySingleDatasetId builds on getSingleDS to derive a model type from the
 * formula's data source.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 自定义数据集数据读取
 */
public class DatasetDataReader {

    private static final Log logger = LogFactory.getLog(DatasetDataReader.class);

    /**
     * Model fields to load, including the linked model id and its source type.
     */
    private static final String DM_MODEL_PROPERTIES = "id,name,number,status,modeltype,model.id,modelsourcetype,modifytime,creator";

    /**
     * Dataset fields, including the owning model's id and source type, so callers can reach the
     * model without a second load.
     */
    private static final String DATASET_PROPERTIES="id,number,name,type,status,chapterid,discmodel.id,discmodel.modelsourcetype,scope,currentstyle,category.id";

    /**
     * Single-formula fields: the rename, join and calculate entry rows plus dataset.* paths, so
     * one formula record also carries its parent dataset's id, type, name and style.
     */
    private static final String DATASET_SINGLE_PROPERTIES="datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,asc,dataset.id,dataset.discmodel.id,dataset.type,dataset.name,dataset.currentstyle,component.id,dimnum,membernum,ebdataset,data,renameentity,renameentity.renamenumber,renameentity.renamename,renameentity.seq,joinentity,joinentity.seq,joinentity.joinsource,joinentity.joinnumber,joinentity.joinfield,joinentity.selectfields,calculateentity,calculateentity.calnumber,calculateentity.seq,calculateentity.calname,calculateentity.calexpression";

    /**
     * Multi-value formula fields, with paths reaching both the owning dataset's model and the
     * linked single formula's dataset.
     */
    private static final String DMMULTIVALUE_PROPERTIES="id,number,name,formulatype,formulatext,dataset.discmodel.id,dataset.discmodel.modelsourcetype,single.id,single.dataset.id,single.dataset.name";

    public static DynamicObject getModel(Long dmModelId) {
        return getModel(dmModelId,true);
    }

    /**
     * An invalid id returns null without querying, whatever showException is; only a missing
     * record can throw.
     */
    public static DynamicObject getModel(Long dmModelId, boolean showException) {
        if (!LongUtil.isvalidLong(dmModelId)) {
            return null;
        }
        DynamicObject dmModel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model", DM_MODEL_PROPERTIES);
        if (showException && dmModel == null) {
            logger.error("dm modelId id not exist:" + dmModelId);
            throw new KDBizException(ResManager.loadKDString("体系数据不存在。", "DMDataReader_0", "epm-far-business", new Object[0]));
        }
        return dmModel;
    }

    /**
     * If datasetId is invalid, getSingleDS returns null and the check below throws the same
     * message; a missing record already throws inside getSingleDS.
     */
    public static DisModelTypeEnum getTypeBySingleDatasetId(Long datasetId) {
        DynamicObject singleDS = getSingleDS(datasetId);
        if (Objects.isNull(singleDS)) {
            logger.error("dm dataset single id not exist:" + datasetId);
            throw new KDBizException(ResManager.loadKDString("数据集公式数据不存在。", "DMDataReader_2", "epm-far-business", new Object[0]));
        }
        // The model type is chosen by DisModelTypeEnum from the formula's data-source type and
        // data-source id.
        return DisModelTypeEnum.getModelType(singleDS.getString("datasrctype"), singleDS.getLong("datasrcid"));
    }

    public static DynamicObject getDataSet(Long dsId) {
        return getDataSet(dsId,true);
    }

    /**
     * Same contract as getModel: null for an invalid id, and an exception for a missing record
     * only when showException is true.
     */
    public static DynamicObject getDataSet(Long dsId, boolean showException) {
        DynamicObject ds = null;
        if (!LongUtil.isvalidLong(dsId)) {
            return ds;
        }
        ds = BusinessDataServiceHelper.loadSingleFromCache(dsId, "fidm_dataset", DATASET_PROPERTIES);

        if(showException&&ds == null){
            logger.error("dm dataset id not exist:" + dsId);
            throw new KDBizException(ResManager.loadKDString("数据集数据不存在。", "DMDataReader_1", "epm-far-business", new Object[0]));
        }
        return ds;
    }


    /**
     * Loads every requested id in one "in" query; ids with no record are simply absent, and the
     * array follows the loaded map's values rather than being reordered to match dsIds.
     */
    public static DynamicObject[] getDataSets(List<Long> dsIds) {

        DynamicObject list[] = new DynamicObject[0];
        if (dsIds==null||dsIds.size()==0) {
            return list;
        }

        QFilter qfilter = new QFilter("id", "in", dsIds);
        list = BusinessDataServiceHelper.loadFromCache(
                "fidm_dataset",
                DATASET_PROPERTIES,
                new QFilter[] { qfilter }).values().toArray(new DynamicObject[0]);

        return list;
    }

    public static DynamicObject getSingleDS(Long dsId) {
        return getSingleDS(dsId,true);
    }

    /**
     * dsId is the parent dataset's id, not the formula's own id, because the filter matches the
     * "dataset" field.
     */
    public static DynamicObject getSingleDS(Long dsId, boolean showException) {
        if (!LongUtil.isvalidLong(dsId)) {
            return null;
        }
        QFilter qfilter = new QFilter("dataset", "=", dsId);
        DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(
                "fidm_dataset_single",
                DATASET_SINGLE_PROPERTIES,
                new QFilter[]{qfilter});

        if (showException && ds == null) {
            logger.error("dm dataset single id not exist:" + dsId);
            throw new KDBizException(ResManager.loadKDString("数据集公式数据不存在。", "DMDataReader_2", "epm-far-business", new Object[0]));
        }
        return ds;
    }

    /**
     * The filters are passed through unchanged, so the caller decides which formula records match.
     */
    public static Collection<DynamicObject> getSingleDSs(QFilter[] qFilters){
        Collection<DynamicObject> list = new ArrayList<>(2);
        if (qFilters == null || qFilters.length == 0) {
            return list;
        }

        list = BusinessDataServiceHelper.loadFromCache(
                "fidm_dataset_single",
                DATASET_SINGLE_PROPERTIES,
                qFilters).values();
        return list;

    }

    /**
     * Looks up one multi-value formula by its own primary id, with the same null and exception
     * rules as the other single getters.
     */
    public static DynamicObject getMultiDataSetValue(Long id, boolean showException) {
        DynamicObject ds = null;
        if (!LongUtil.isvalidLong(id)) {
            return ds;
        }

        QFilter qfilter = new QFilter("id", "=", id);
        ds = BusinessDataServiceHelper.loadSingleFromCache(
                "fidm_dataset_multivalue",
                DMMULTIVALUE_PROPERTIES,
                new QFilter[] { qfilter });

        if(showException&&ds == null){
            logger.error("dm dataset multi id not exist:" + id);
            throw new KDBizException(ResManager.loadKDString("数据集多值公式数据不存在。", "DMDataReader_3", "epm-far-business", new Object[0]));
        }
        return ds;
    }

    public static Collection<DynamicObject> getMultiDataSetValues(QFilter[] qFilters){
        Collection<DynamicObject> list = new ArrayList<>(2);
        if (qFilters == null || qFilters.length == 0) {
            return list;
        }

        // Unlike the other batch getters, this call also passes an order-by string.
        list = BusinessDataServiceHelper.loadFromCache(
                "fidm_dataset_multivalue",
                DMMULTIVALUE_PROPERTIES,
                qFilters,
                "desq asc").values();
        return list;
    }

    /**
     * Loads variables together with their enum entry rows (number, name and default flag).
     */
    public static Collection<DynamicObject> getVariables(QFilter[] qFilters){
        Collection<DynamicObject> list = new ArrayList<>(2);
        if (qFilters == null || qFilters.length == 0) {
            return list;
        }

        list = BusinessDataServiceHelper.loadFromCache(
                "fidm_disc_variable",
                "id,number,chapterid,name,valuetype,defaultvalue,dimmembertype,scope,disc_dim,entryentity.enum_number,entryentity.enum_name,entryentity.isdefault,model",
                qFilters).values();
        return list;
    }

    /**
     * Reads dataset-to-variable link rows, loading only the referenced variable's id, number and
     * scope.
     */
    public static Collection<DynamicObject> getDataSetVars(QFilter[] qFilters){
        Collection<DynamicObject> list = new ArrayList<>(2);
        if (qFilters == null || qFilters.length == 0) {
            return list;
        }

        list = BusinessDataServiceHelper.loadFromCache(
                "fidm_dataset_variable",
                "variable.id,variable.number,variable.scope",
                qFilters).values();
        return list;
    }


}
