/*
 * Loads disclosure-model dataset records from the cached "fidm_dataset" entity and builds the
 * DatasetCalcInfo objects that expression calculation works from. A lookup by number goes through
 * the local lock's getOrLoad and then the common cache, keyed by prefix, model and lowercased
 * number. A lookup by id uses a per-thread cache. Both turn every exception into
 * ResultInfoEx.fail, so callers check the result rather than catching. The private getDatasetDto
 * resolves the data source and adds money fields, columns or multi-values by dataset type, and
 * getColum and getModelStrategyEx then resolve columns and build a model strategy from that info.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.expression.dto.DataSetBaseVo;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclMutilValue;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.lock.LockKeyFactory;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 表达式工具类
 */
public class ExpressionDSHelper {
	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExpressionDSHelper.class);
	
	/**
	 * 获取数据集base信息
	 * @param dmModelId
	 * @return
	 */
	public static List<DataSetBaseVo> getDatasets(Long dmModelId) {
		// Only rows of this model whose scope and status are both "1" are listed; the scope "2"
		// rows that getDatasetCalcInfo falls back to are not included here.
		QFilter qfilter = new QFilter("discmodel.id", QCP.equals, dmModelId);
		qfilter.and("scope", QCP.equals, "1");
		qfilter.and("status", QCP.equals, "1");
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("fidm_dataset", "id,number,name,type,scope,chapterid", new QFilter[]{qfilter},"number"); 
		List<DataSetBaseVo> list = new ArrayList<DataSetBaseVo>(dys.size());
		
        for (DynamicObject dy : dys.values()) {
        	DataSetBaseVo dataSetBaseVo = new DataSetBaseVo();
        	// The id is carried as a string in DataSetBaseVo, unlike the Long ids used by
        	// DatasetCalcInfo.
        	dataSetBaseVo.setId(dy.getString("id"));
        	dataSetBaseVo.setNumber(dy.getString("number"));
        	dataSetBaseVo.setName(dy.getString("name"));
        	dataSetBaseVo.setType(dy.getString("type"));
        	dataSetBaseVo.setScope(dy.getString("scope"));
        	dataSetBaseVo.setChapterId(dy.getString("chapterid"));
        	
        	list.add(dataSetBaseVo);
        }
		return list;
	}
	
	/**
	 * 加载数据集数据
	 * @param dmModelId
	 * @param number
	 * @return
	 */
	private static DynamicObject getDatasetCalcInfo(Long dmModelId,String number) {
        DynamicObject ds = null;
        // An empty number returns null without querying; a missing dataset, by contrast, throws
        // below.
        if(StringUtils.isEmpty(number)){
        	return ds;
        }
        // 先本模型找
        QFilter qfilter = new QFilter("discmodel.id", QCP.equals, dmModelId);
        qfilter.and("number", QCP.equals, number);
        qfilter.and("scope", QCP.equals, "1");
        qfilter.and("status", QCP.equals, "1");
        ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset", "id,number,name,type", new QFilter[] {qfilter});
        
        // 本模型找不到再找公共的
        if(ds == null) {
        	// Both queries keep the same model id and status "1", so a scope "2" row is found only
        	// when it also belongs to this model, and only if no scope "1" row matched.
        	QFilter qfilter2 = new QFilter("discmodel.id", QCP.equals, dmModelId);
        	qfilter2.and("number", QCP.equals, number);
        	qfilter2.and("scope", QCP.equals, "2");
        	qfilter2.and("status", QCP.equals, "1");
        	ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset", "id,number,name,type", new QFilter[] {qfilter2});
        }
        
        // This message reaches callers through the cached loaders, which turn a KDBizException
        // into ResultInfoEx.fail with the same text.
        if(ds == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在。","ExpressionDSHelper_0", "epm-far-business", new Object[0]));
        }
        return ds;
    }
	
	
	/**
	 * 按ID加载数据集数据
	 * @param id
	 * @return
	 */
	private static DynamicObject getDatasetCalcInfoById(Long id) {
        DynamicObject ds = null;
        // No model, scope or status filter is applied here, so any dataset row with this id is
        // returned.
        if(!LongUtil.isvalidLong(id)){
        	return ds;
        }
        QFilter qfilter = new QFilter("id", QCP.equals, id);
        ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset", "id,number,name,type", new QFilter[] {qfilter});
        
        if(ds == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在。","ExpressionDSHelper_0", "epm-far-business", new Object[0]));
        }
        return ds;
    }
	
	/**
	 * 获取数据集扩展信息
	 * @return
	 */
	private static DynamicObject getDatasetCalcInfoEx(Long datasetId) {
        // The comma-separated "value" field of this extension row becomes the money field list in
        // getDatasetDto; types "1" and "2" therefore require such a row or they fail.
        QFilter qfilter = new QFilter("dataset", QCP.equals, datasetId);
        DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_single", "expression,value,defvalue", new QFilter[] {qfilter});
        
        if(ds == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在。","ExpressionDSHelper_0", "epm-far-business", new Object[0]));
        }
        return ds;
    }
	
	private static Collection<DynamicObject> getDatasetMutilValues(Long datasetId) {
        QFilter qfilter = new QFilter("dataset", QCP.equals, datasetId);
        // Only the values of the returned map are used; each row supplies number, name and
        // formulatype for a multi-value entry.
        Map<Object, DynamicObject> ds = BusinessDataServiceHelper.loadFromCache("fidm_dataset_multivalue", "id,number,name,formulatype", new QFilter[] {qfilter},"desq");
        
        return ds.values();
    }
	
	/**
     * 数据集包含字段
     *
     * @param dmModelId 模型ID
     * @param datasetId 数据集Id
     * @return
     */
    private static List<Map<String, Object>> getDatasetColums(Long dmModelId, Long datasetId) {
        // Each column map gets an "id" equal to its "number"; a map without "number" throws and is
        // reported as the column parse failure below.
        try {
            List<Map<String, Object>> columnList = DatasetFilterHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
            columnList.forEach(m -> {
            	m.put("id", m.get("number").toString());
            });
           
            return columnList;
        } catch (KDBizException kdBizException) {
            // Business exceptions are rethrown unchanged so their message survives; any other
            // error is logged and replaced by a generic one.
            throw kdBizException;
        } catch (Exception dsEx) {
            logger.error(dsEx);
            throw new KDBizException(ResManager.loadKDString("数据集列解析失败。", "DisclosureServiceHelper_2", "epm-far-business", new Object[0]));
        }
    }
	

	/**
	 * 根据数据集编码获取数据集信息 --按编码 会进行本模型，并个模型共享数据集查找
	 * @param cacheStartKey
	 * @param dmModelId
	 * @param number
	 * @return
	 */
	public static ResultInfoEx<DatasetCalcInfo> getDatasetDto(String cacheStartKey,Long dmModelId, String number) {
		// Example: prefix "P", model 100, number "DS01" gives "P" + CacheKey.AppendString +
		// "100_dsinfo_ds01"; Locale.ENGLISH lowercasing makes "DS01" and "ds01" share one entry
		// whatever the default locale. A null number throws here, before any lookup.
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(cacheStartKey);
		cacheKey.append(CacheKey.AppendString);
		cacheKey.append(dmModelId);
		cacheKey.append("_dsinfo_");
		cacheKey.append(number.toLowerCase(Locale.ENGLISH));
		String cacheKeyStr = cacheKey.toString();
        ResultInfoEx<DatasetCalcInfo> resultInfoEx = (ResultInfoEx<DatasetCalcInfo>) LockKeyFactory.getLocalLock().getOrLoad(cacheKeyStr, () -> getDatasetDtoByNumber(cacheKeyStr, dmModelId, number));
		return resultInfoEx;
	}
	private static ResultInfoEx<DatasetCalcInfo> getDatasetDtoByNumber(String cacheKeyStr,Long dmModelId, String number) {
		// The loader never throws: a KDBizException keeps its message, and any other error is
		// logged and reported with a generic message.
		ResultInfoEx<DatasetCalcInfo> resultInfoEx = (ResultInfoEx<DatasetCalcInfo>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKeyStr, () -> {
            try {
                DynamicObject dsDy = getDatasetCalcInfo(dmModelId, number);
                DatasetCalcInfo ds = getDatasetDto(dmModelId,dsDy);
                return ResultInfoEx.success(ds);
            } catch (KDBizException kdBizException) {
                return ResultInfoEx.fail(kdBizException.getMessage());
            } catch (Exception ex) {
                logger.error("dm getdatasetinfo error", ex);
                return ResultInfoEx.fail(ResManager.loadKDString("数据集获取信息失败。","ExpressionDSHelper_1", "epm-far-business", new Object[0]));
            }
        });
        return resultInfoEx;
	}
	
	/**
	 * 根据数据集ID获取数据集信息
	 *
	 * @param dmModelId
	 * @param id
	 * @return
	 */
	public static ResultInfoEx<DatasetCalcInfo> getDatasetDtoById(Long dmModelId, Long id) {
		// The result is kept per thread under the preview prefix followed by the model id and
		// dataset id.
		ResultInfoEx<DatasetCalcInfo> resultInfoEx = (ResultInfoEx<DatasetCalcInfo>) ThreadCache.get(CacheKey.PreviewPrefixString + dmModelId + id, () -> {
			try {
				DynamicObject dsDy = getDatasetCalcInfoById(id);
				DatasetCalcInfo ds = getDatasetDto(dmModelId, dsDy);
				return ResultInfoEx.success(ds);
			} catch (KDBizException kdBizException) {
				return ResultInfoEx.fail(kdBizException.getMessage());
			} catch (Exception ex) {
				logger.error("dm getdatasetinfo error", ex);
				return ResultInfoEx.fail(ResManager.loadKDString("数据集获取信息失败。", "ExpressionDSHelper_1", "epm-far-business", new Object[0]));
			}
		});
		return resultInfoEx;
	}
	
	/**
	 * 根据数据集数据生成数据集信息
	 * @param dmModelId
	 * @param dsDy
	 * @return
	 */
	private static DatasetCalcInfo getDatasetDto(Long dmModelId, DynamicObject dsDy) {
		// The data source defaults to the current model; a fidm_dataset_single row, when present,
		// overrides both the id and the type.
		Long dataSrcId = dmModelId;
		String dataSrcType = DataSrcTypeEnum.CURRENT_MODEL.getType();
    	QFilter qFilter = new QFilter("dataset", QCP.equals, dsDy.getLong("id"));
    	DynamicObject dataSetSingleEntity = QueryServiceHelper.queryOne(
    			"fidm_dataset_single", "datasrctype,datasrcid", qFilter.toArray());
    	if(dataSetSingleEntity != null) {
    		dataSrcId = dataSetSingleEntity.getLong("datasrcid");
    		dataSrcType = dataSetSingleEntity.getString("datasrctype");
    	}
    	
		
        DatasetCalcInfo ds = new DatasetCalcInfo();
        ds.setDatasetId(dsDy.getLong("id"));
        ds.setDatasetName(dsDy.getString("name"));
        ds.setDatasetNumber(dsDy.getString("number"));
        ds.setDatasetType(dsDy.getString("type"));	
        ds.setDataSrcId(dataSrcId);
        ds.setDataSrcType(dataSrcType);
        
        String datasetType = dsDy.getString("type");
        Long datasetId = dsDy.getLong("id");
        
        // Example: value "amt1, ,amt2" yields ["amt1","amt2"], because blank entries are skipped
        // and the others are trimmed; an empty value leaves the money set unset.
        if("1".equalsIgnoreCase(datasetType) 
        		|| "2".equalsIgnoreCase(datasetType)) {// 单实体取数，单值类型取数，获取金额范围字段
        	DynamicObject dsExDy = getDatasetCalcInfoEx(datasetId);
        	String fmoneyStr = dsExDy.getString("value");
        	if(StringUtils.isNotEmpty(fmoneyStr)) {
        		List<String> fmoneySet = new ArrayList<String>(5);
        		for(String item : fmoneyStr.split(",")) {
        			if(item == null || StringUtils.isEmpty(item.trim())) {
        				continue;
        			}
        			
        			fmoneySet.add(item.trim());
        		}
        		
        		ds.setMoneySet(fmoneySet);
        	}
        }
        
        
        // Column id and number both come from the column's "number"; name, type and col_type must
        // be present, since each is converted with toString.
        if("2".equalsIgnoreCase(datasetType)) {
        	List<Map<String, Object>> colunmMapList = getDatasetColums(dmModelId, datasetId);
        	List<DataSetCaclColumn> columnList = new ArrayList<DataSetCaclColumn>(colunmMapList.size());
        	for(Map<String, Object> columnMap : colunmMapList) {
        		DataSetCaclColumn column = new DataSetCaclColumn();
        		column.setId(columnMap.get("number").toString());
        		column.setNumber(columnMap.get("number").toString());
        		column.setName(columnMap.get("name").toString());
        		column.setType(columnMap.get("type").toString());
        		column.setCol_type(columnMap.get("col_type").toString());
        		
        		columnList.add(column);
        	}
        	
        	ds.setColumns(columnList);
        }else if("3".equalsIgnoreCase(datasetType)) {
        	Collection<DynamicObject> mutilValues = getDatasetMutilValues(datasetId);
        	List<DataSetCaclMutilValue> mutilValueList = new ArrayList<DataSetCaclMutilValue>(mutilValues.size());
        	for(DynamicObject mutilValueDy : mutilValues) {
        		DataSetCaclMutilValue mutilValue = new DataSetCaclMutilValue();
        		mutilValue.setId(mutilValueDy.get("number").toString());
        		mutilValue.setNumber(mutilValueDy.get("number").toString());
        		mutilValue.setName(mutilValueDy.get("name").toString());
        		mutilValue.setType(mutilValueDy.get("formulatype").toString());
        		
        		mutilValueList.add(mutilValue);
        	}
        	
        	ds.setMutilValues(mutilValueList);
        }
        return ds;
	}
	
	/**
	 * 根据模型和列名，获取列对象
	 *
	 * @param modelStrategyEx
	 * @param dsInfo
	 * @param columnName
	 * @return
	 */
	public static DataSetCaclColumn getColum(ModelStrategyEx modelStrategyEx, DatasetCalcInfo dsInfo, String columnName) {
		// A null or blank name returns null.
		if (columnName == null || StringUtils.isEmpty(columnName.trim())) {
			return null;
		}
		String columnsNumber = columnName.trim();
		// The name is matched case-insensitively against column numbers first.
		DataSetCaclColumn column = dsInfo.getColumns().stream().filter(m -> columnsNumber.equalsIgnoreCase(m.getNumber())).findFirst()
				.orElse(null);
		// Fallback: the name is treated as a dimension short number, and that dimension's full
		// number is matched. Example: "ENT" matches no column, a dimension has short number "ENT"
		// and number "Entity", so the column numbered "Entity" is returned.
		if (column == null && modelStrategyEx != null) {
			DimensionInfo dimensionInfo = modelStrategyEx.getDim().getDimList().stream().filter(m -> columnsNumber.equalsIgnoreCase(m.getShortNumber())).findFirst().orElse(null);
			if (dimensionInfo != null) {
				column = dsInfo.getColumns().stream().filter(m->dimensionInfo.getNumber().equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
			}
		}
		return column;
	}
	
	/**
	 * 根据数据集信息，模型生成动态工具对象
	 *
	 * @param dsInfo
	 * @return
	 */
	public static ModelStrategyEx getModelStrategyEx(DatasetCalcInfo dsInfo) {
		ModelStrategyEx modelStrategyEx = null;
		// The data source type picks the strategy; the ISC metadata types and any unlisted type
		// give null, which makes getColum skip its dimension fallback.
		DataSrcTypeEnum datasetType = DataSrcTypeEnum.getByType(dsInfo.getDataSrcType());
		switch (datasetType) {
		case MERGE_MODEL:
		case COMPONENT:
		case CM_TEMPLATE:
		case RPT_MODEL:
			// The id passed is the data source id, which for the current-model default is the
			// disclosure model id itself.
			modelStrategyEx = new ModelStrategyEx(dsInfo.getDataSrcId(), DisModelTypeEnum.CM.getType());
			break;
		case EB_MODEL:
			modelStrategyEx = new ModelStrategyEx(dsInfo.getDataSrcId(), DisModelTypeEnum.EB.getType());
			break;
		case ISC_METADATA:
			modelStrategyEx = null;
			break;
		case BCM_ISC_METADATA:
			modelStrategyEx = null;			
			break;
		case CURRENT_MODEL:
			modelStrategyEx = new ModelStrategyEx(dsInfo.getDataSrcId());
			break;
		default:
			modelStrategyEx = null;
			break;
		}
		return modelStrategyEx;
	}
}
