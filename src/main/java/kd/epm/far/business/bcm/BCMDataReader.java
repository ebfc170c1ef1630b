/*
 * Reads consolidation-model records ("bcm_model") and their extension models for other business
 * code, returning rows or values derived from them. Lookups by id go through the platform's cached
 * loader, and by default throw a KDBizException when no row exists. Lookups by alias and by
 * extension number query directly. isAdmin keeps its permission answer in ThreadCache, and
 * getModelBeginDate(Object) keeps the model's start date in the global common cache; that date is
 * computed by the DynamicObject overload.
 */
package kd.epm.far.business.bcm;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.FyEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * description: 获取EPM下的一些公共数据
 */
public class BCMDataReader {

    private static final Log logger = LogFactory.getLog(BCMDataReader.class);

    private static final String MODELPROPERTIES = "id,name,number,shownumber";

    private static final String EXTENDS_MODEL_PROPERTIES = "id,number,extendsgroup,extendsgroup.number";

    public static DynamicObject getModel(Long modelId) {
        // Defaults to throwing when the model row is absent.
        return getModel(modelId, true);
    }

    public static DynamicObject getModel(Long modelId, boolean showException) {
        // An id that LongUtil.isvalidLong rejects returns null before any load, even when
        // showException is true.
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", MODELPROPERTIES);
        // With showException false, a missing row yields null instead of an exception.
        if (showException && null == model) {
            logger.error("bcm modelId id not exist:" + modelId);
            throw new KDBizException(ResManager.loadKDString("体系数据不存在。", "BCMDataReader_0", "epm-far-business", new Object[0]));
        }
        return model;
    }


    /**
     * 根据别名取体系
     *
     * @param showNumber
     * @return
     */
    public static DynamicObject getModelByShowNumber(String showNumber) {
        // A null or empty alias returns null without querying; unlike getModel, this load does not
        // use the cache.
        if (StringUtils.isEmpty(showNumber)) {
            return null;
        }

        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", MODELPROPERTIES, new QFilter("shownumber", "=", showNumber).toArray());

        return model;
    }


    /**
     * 根据id获取体系number
     *
     * @param modelId
     * @return
     */
    public static String findModelNumberById(Long modelId) {
        // getModel throws on a missing row, so the empty-string branch is reached only for an id
        // that isvalidLong rejects.
        DynamicObject model = getModel(modelId);
        if (Objects.isNull(model)) {
            return "";
        }
        return model.getString("number");
    }

    public static boolean isAdmin(Long modelId) {
        // The answer is memoised in ThreadCache under a key built from the model id, so repeat
        // calls for the same id reuse the first result while that cache holds it.
        return ThreadCache.get(CacheKey.PrefixString + "isAdmin" + modelId, ()-> {
            // 查询体系的报表类型
            DynamicObject query = QueryServiceHelper.queryOne("bcm_model", "reportType", new QFilter[]{new QFilter("id", "=", modelId)});
            // A model id with no row counts as not administered.
            if (Objects.isNull(query)) {
                return false;
            }
            String reportType = query.getString("reportType");
            // Any reportType other than RPT's index checks permission in the CM scope.
            ApplicationTypeEnum type = ApplicationTypeEnum.CM;
            // 报表模型
            if (Objects.equals(ApplicationTypeEnum.RPT.getOIndex(), reportType)) {
                type = ApplicationTypeEnum.RPT;
            }

            // 查询当前用户有管理权限的体系
            QFilter qf = MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", type);
            // Loads every model id the permission filter allows and scans for modelId, rather than
            // adding an id condition to the query.
            Optional<DynamicObject> any = QueryServiceHelper.query("bcm_model",
                    "id", new QFilter[]{qf}).stream().filter(dy -> Objects.equals(modelId, dy.getLong("id"))).findAny();
            return any.isPresent();
        });
    }


    /**
     * @Description: 根据拓展表number取拓展体系信息 默认抛异常
     */
    public static DynamicObject getExtendsModel(Long modelId, String extNumber) {
        return getExtendsModel(modelId, extNumber, true);
    }

    public static DynamicObject getExtendsModel(Long modelId, String extNumber, boolean showException) {
        DynamicObject extmodel = null;
        // An invalid model id returns null whatever showException says.
        if (!LongUtil.isvalidLong(modelId)) {
            return extmodel;
        }
        // The extension model must match both its number and its owning model.
        QFBuilder qfBuilder = new QFBuilder().add("number", "=", extNumber).and("model", "=", modelId);
        Optional<DynamicObject> extmodelOptional = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", EXTENDS_MODEL_PROPERTIES, qfBuilder.toArray()));
        if (!extmodelOptional.isPresent()) {
            if (!showException) {
                return null;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("拓展模型%s不存在。", "BCMDataReader_1", "epm-far-business", new Object[0]),  extNumber));
        } else {
            extmodel = extmodelOptional.get();
        }
        return extmodel;
    }

    /**
     * 获取模型的起始时间
     *
     * @param modelId
     * @return
     */
    public static Date getModelBeginDate(Object modelId) {
        // The key includes modelId's string form, so an id passed as a Long and the same id passed
        // as a String share one entry. A missing model returns null here, whereas the
        // DynamicObject overload throws on null.
        Date beginDate = (Date) GlobalCacheServiceHelper.getCommonCache().getOrLoad(CacheKey.PrefixString + "getModelBeginDate-" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,startfy,beginperiod,beginyearofmonth",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(modelId))});
            if (null == model) {
                return null;
            }
            return getModelBeginDate(model);
        });
        return beginDate;
    }

    public static Date getModelBeginDate(DynamicObject model) {
        if (null == model) {
            throw new KDBizException(ResManager.loadKDString("体系数据不存在。", "BCMDataReader_0", "epm-far-business", new Object[0]));
        }

        // startfy counts years from 1997: startfy 1 gives 1997 and startfy 3 gives 1999.
        int firstYear = model.getInt("startfy") + 1997 - 1;
        int firstMonth = model.getInt("beginperiod");
        // 生成期初期间
        String beginYearType = model.getString("beginyearofmonth");
        // When beginyearofmonth equals FyEnum.PRE's index the year moves back one, so startfy 3
        // then gives 1998.
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear--;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, firstYear);
        // Calendar months are zero-based, so beginperiod 1 to 12 becomes 0 to 11; beginperiod 4
        // gives April.
        cal.set(Calendar.MONTH, firstMonth - 1);
        cal.set(Calendar.DATE, 1);
        // Clearing the time fields makes the result midnight on day 1 in the JVM's default time
        // zone, since Calendar.getInstance uses that zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

}
