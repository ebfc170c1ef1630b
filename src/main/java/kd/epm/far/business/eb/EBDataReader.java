/*
 * Loads a model's id, name, number and shownumber from epm_model through the platform's cached
 * single-record loader. The one-argument overload passes showException as true, so its callers get
 * a record or a KDBizException. Both overloads return null for an id that fails
 * LongUtil.isvalidLong, before any lookup.
 */
package kd.epm.far.business.eb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.common.common.util.LongUtil;

public class EBDataReader {
    
    private static final Log logger = LogFactory.getLog(EBDataReader.class);
    
    private static final String MODEL_PROPERTIES = "id,name,number,shownumber";

    /**
     * 获取预算模型信息
     *
     * @param modelId 模型Id
     * @return 模型信息
     */
    public static DynamicObject getModel(Long modelId) {
        return getModel(modelId, true);
    }
    
    /**
     * 获取预算模型信息
     *
     * @param modelId 模型Id
     * @param showException 是否抛异常
     * @return 模型信息
     */
    public static DynamicObject getModel(Long modelId, boolean showException) {
        // An invalid id returns null even when showException is true, so even strict callers can
        // see null.
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", MODEL_PROPERTIES);
        
        // 数据校验
        if (showException && model == null) {
            logger.error("eb modelId id not exist:" + modelId);
            throw new KDBizException(ResManager.loadKDString("体系数据不存在。", "BCMDataReader_0", "epm-far-business", new Object[]{}));
        }
        return model;
    }
}
