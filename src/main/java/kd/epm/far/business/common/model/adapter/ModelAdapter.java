/*
 * Loads a fidm_model record by id into a ModelInfo, caching it per thread, and checks whether the
 * source model that record references still exists. The constructor resolves and keeps the
 * ModelInfo and throws KDBizException when the id is invalid or no record is found. The static
 * getModelInfo either rethrows that error or turns it into null. checkModel reads the stored
 * source model id and type, then asks the EB or BCM reader whether that model is present.
 */
package kd.epm.far.business.common.model.adapter;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.eb.EBDataReader;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 披露体系信息的加载（线程缓存）与来源体系校验
 */
public class ModelAdapter extends AbstractAdapter {
	/**
	 * Set once by the constructor, which throws instead of leaving it null.
	 */
	private ModelInfo modelInfo;

	public ModelAdapter(Long dmModelId) {
		this.modelInfo = getModelInfo(dmModelId);
	}
	
	private ModelInfo getModelInfo(Long dmModelId) {
		if (!LongUtil.isvalidLong(dmModelId)) {
			throw new KDBizException(
					ResManager.loadKDString("披露体系id无效。", "ModelStrategyEx_0", "epm-far-business", new Object[0]));
		}
		// The key joins a prefix, the id and a suffix, so each id gets its own entry in the thread
		// cache. The loader runs only when that entry is absent.
		ModelInfo modelEx = (ModelInfo) ThreadCache.get(CacheKey.BasePrefixString + dmModelId + "DMModelInfo", 
				()->{
					DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model",
							"id,number,name,modeltype,model,status,apptype");
					if (dy == null) {
						return null;
					}
					ModelInfo model = new ModelInfo();
					model.setId(dy.getLong("id"));
					model.setNumber(dy.getString("number"));
					model.setName(dy.getString("name"));
					model.setModelType(dy.getString("modeltype"));
					// The referenced source model id, which checkModel looks up.
					model.setModelId(dy.getLong("model.id"));
					model.setStatus(dy.getBoolean("status"));
					model.setAppType(dy.getInt("apptype"));
					return model;
				});
		
		// Reached when the loader found no record for the id.
		if (modelEx == null) {
			throw new KDBizException(
					ResManager.loadKDString("披露体系数据不存在。", "ModelStrategyEx_1", "epm-far-business", new Object[0]));
		}
		return modelEx;
	}

	public ModelInfo getModelInfo() {
		return this.modelInfo;
	}
	
	/**
	 * Only KDBizException is caught: true rethrows it, false returns null. Other exceptions
	 * propagate either way.
	 */
	public static ModelInfo getModelInfo(Long dmModelId,boolean showKDBizException) {
		try {
			ModelAdapter adapter = new ModelAdapter(dmModelId);
			return adapter.getModelInfo();
		} catch (KDBizException kdBizException) {
			if(showKDBizException) {
				throw kdBizException;
			}
			return null;
		}
		
	}
	public ResultInfo checkModel() {
		// A missing ModelInfo counts as a pass.
		if(this.modelInfo == null) {
			return ResultInfo.success();
		}
		boolean isExist = false;
		// The match ignores case; any other type, including null, is checked against BCM.
		if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(this.modelInfo.getModelType())) {
			DynamicObject model = EBDataReader.getModel(this.modelInfo.getModelId(),false);
			isExist = model != null;
		}else {
			DynamicObject model = BCMDataReader.getModel(this.modelInfo.getModelId(),false);
			isExist = model != null;
		}
		if(!isExist) {
			String msg = ResManager.loadKDString("当前操作的来源体系已删除，请检查。",
					"ModelHelper_1", "epm-far-business", new Object[0]);
            return ResultInfo.fail(msg);
		}
		return ResultInfo.success();
	}

}
