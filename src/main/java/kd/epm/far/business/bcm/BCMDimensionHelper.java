/*
 * Static lookups over a model's dimensions. It maps a dimension number to the entity that stores
 * its member tree, translates short numbers to numbers, and loads dimension rows by number, id or
 * model. Each method issues its own query or cached load, and no state is kept between calls.
 * Missing rows are handled differently per method: getDimId throws, and getDimensionModelById
 * returns an empty string.
 */
package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.Dimension;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * description: BCM维度辅助类
 */
public class BCMDimensionHelper {

    /**
     * Description: 根据维度编码获取成员树实体
     *
     * @param dimNum 维度编码
     * @return java.lang.String
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // Lowercasing with Locale.ENGLISH makes the match case-insensitive ("Entity" and "ENTITY"
        // both match) and avoids locale-specific rules such as the Turkish dotless i. A null
        // dimNum throws NullPointerException here.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "bcm_entitymembertree";
            case "account":
                return "bcm_accountmembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "scenario":
                return "bcm_scenemembertree";
            case "process":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "audittrail":
                return "bcm_audittrialmembertree";
            case "changetype":
                return "bcm_changetypemembertree";
            case "internalcompany":
                return "bcm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                return "bcm_eb_versionmembertree";
            case "datatype":
                return "eb_datetypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                //度量树
                return "epm_metricmembertree";
            // The extension dimension maps to a structure entity rather than to a member tree.
            case "extends":
                //拓展维
                return "bcm_structofextend";
            case "bperiod":
                //业务期间维
                return "epm_bperiodmembertree";
            // Any number not listed above falls back to the user-defined member tree.
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    /**
     * Description: 获取维度简码和维度编码之间的映射关系
     *
     * @param modelNum 体系编码
     * @return Map<String, String>
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        // The LinkedHashMap keeps entries in the order values() yields them. If two dimensions
        // share a short number, the later one's number wins.
        Map<String, String> cacheMap = new LinkedHashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber", new QFilter("model.number", "=", modelNum).toArray(), "dseq")
                .values().forEach(e -> cacheMap.put(e.getString("shortnumber"), e.getString("number")));
        // Callers get a read-only view and cannot add or remove mappings.
        return Collections.unmodifiableMap(cacheMap);
    }

    /**
     * Description: 获取维度
     *
     * @param number     维度时实体number
     * @param modelId    体系id
     * @param entityName 实体名称
     * @return DynamicObject
     */
    public static DynamicObject getDimByNumber(String number, Long modelId, String entityName) {
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{fmodelid, fnumber};

        // The caller picks the entity through entityName; rows are matched on both model id and
        // number.
        DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
        return dim;
    }

    /**
     * 根据id获取体系number
     *
     * @param id
     * @return
     */
    public static String findModelNumberById(Object id) {
        // id may be any object whose string form parses as a long; a non-numeric value throws
        // NumberFormatException.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), "bcm_model", "number");
        return dyna.getString("number");
    }


    /**
     * Description: 根据维度number获取维度id
     *
     * @param modelId
     * @param dimNumber
     * @return java.lang.Long
     */
    public static Long getDimId(Long modelId, String dimNumber) {
        // The dimension must match both the model and the number.
        QFilter[] qFilters = new QFBuilder("model", "=", modelId).add(new QFilter("number", "=", dimNumber)).toArray();
        final DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilters);
        // A missing dimension throws, with the requested number in the message.
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度信息%s不存在。", "BCMDimensionHelper_1", "epm-far-business", new Object[0]), dimNumber));
        }
        return dynamicObject.getLong("id");
    }

    /**
     * Description: 获取维度使用的成员模型
     *
     * @param dimId 维度标识
     * @return java.lang.String 成员模型编号
     */
    public static String getDimensionModelById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "membermodel");
        // A missing row yields an empty string rather than null.
        return dy!=null?dy.getString("membermodel"):"";
    }

    /**
     * Description: 获取维度
     *
     * @param dimId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getDimensionDynById(long dimId) {

        // Prefers the extended entity when it has a row with this id, otherwise falls back to the
        // base entity; this costs an existence check before the load.
        if (QueryServiceHelper.exists("bcm_dimension_ext", dimId)) {
            return BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension_ext");
        }

        return BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
    }


    /**
     * 获取排序后的维度输顺序
     *
     * @param modelId
     * @return Map<Integer, String>
     */
    public static Map<Integer, String> getDimSortKey(Long modelId) {
        String entityName = "bcm_dimension";
        QFilter dimFilter = new QFilter("model", "=", modelId);
        String selectField = "dseq,number";
        DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[]{dimFilter}, "dseq");
        // Scenario维度排在首位，其余维度按dseq顺序排列
        Map<Integer, String> dimNumberSortByDseq = new LinkedHashMap<>(16);
        // The first pass inserts Scenario first, so it leads the map's iteration order; break
        // stops after the first match.
        for (DynamicObject dim : dimDseq) {
            if ("Scenario".equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
                break;
            }
        }
        // The second pass adds the rest in dseq order. With Entity at dseq 1, Account at 2 and
        // Scenario at 3, the keys iterate 3, 1, 2, giving Scenario, Entity, Account. Two
        // dimensions with the same dseq share one key: the later number overwrites the value but
        // keeps the first entry's position.
        for (DynamicObject dim : dimDseq) {
            if (!"Scenario".equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
            }
        }
        return dimNumberSortByDseq;
    }

    /**
     * @Description: 获取体系下的维度列表
     */
    public static List<Dimension> getDimensions(long modelId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        // Rows come back ordered by id ascending, not by dseq.
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,dseq,modifytime,issysdimension", qFilters.toArray(new QFilter[0]), "id asc");
        List<Dimension> dimensions = new ArrayList<>(dimData.size());
        for (DynamicObject dimRow : dimData) {
            Dimension dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(dimRow.getBoolean("issysdimension"));
            dimensions.add(dim);
        }
        return dimensions;
    }
}
