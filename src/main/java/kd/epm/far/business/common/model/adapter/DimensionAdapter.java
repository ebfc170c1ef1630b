/*
 * Reads the dimension definitions of one model and hands them out as DimensionInfo lists, maps and
 * ordering keys. The constructor fixes the dimension entity from the model type: epm_dimension for
 * EB and bcm_dimension otherwise. getDimList loads the dimensions once per thread and model id,
 * and the filtering methods build on it.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.cache.CacheKey;

/**
 * @Description 维度适配器 <p>
 */
public class DimensionAdapter extends AbstractAdapter {

    private Long modelId;
    private DisModelTypeEnum modelTypeEnum;
    /**
     * Computed once in the constructor, so a given instance always queries the same entity.
     */
    private String dimEntityName;

    public DimensionAdapter(Long modelId, DisModelTypeEnum modelTypeEnum) {
        this.modelId = modelId;
        this.modelTypeEnum = modelTypeEnum;
        this.dimEntityName = this.getDimEntity();
    }

    /**
     * 获取维度实体
     */
    public final String getDimEntity() {
        String dimEntity = "bcm_dimension";
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            dimEntity = "epm_dimension";
        }
        return dimEntity;
    }

    /**
     * 获取所有维度
     */
    public List<DimensionInfo> getDimList() {
        return getDimList(true);
    }

    /**
     * 获取所有维度
     */
    public List<DimensionInfo> getDimList(boolean needCopy) {
        // The list is cached in ThreadCache under a key holding the model id. The first call in a
        // thread loads the dimensions, ordered by dseq, and later calls reuse that list.
        List<DimensionInfo> allDim = (List<DimensionInfo>) ThreadCache.get(CacheKey.BasePrefixString + modelId + "DMDimensionList",() -> {
            QFilter dimFilter = new QFilter("model", "=", modelId);
            String selectField = "id,name,number,shortnumber,dseq,membermodel";
            // 缓存数据查询
            DynamicObject[] dimDseq = (DynamicObject[])
                    BusinessDataServiceHelper.loadFromCache(dimEntityName, selectField, dimFilter.toArray(), "dseq").values().toArray(new DynamicObject[0]);
            List<DimensionInfo> list = new ArrayList<>(16);
            for (DynamicObject dim : dimDseq) {
                String dimNum = dim.getString("number");
                DimensionInfo item = new DimensionInfo();
                item.setId(dim.getLong("id"));
                item.setNumber(dimNum);
                item.setShortNumber(dim.getString("shortnumber"));
                item.setName(dim.getString("name"));
                item.setEntityName(dim.getString("membermodel"));
                item.setDseq(dim.getInt("dseq"));
                list.add(item);
            }
            return list;
        });

        if(needCopy){
         // With needCopy false the cached instance itself is returned, so any change a caller
         // makes is seen by later calls in the same thread. With needCopy true the list passes
         // through DisclosureJsonHelper.copyList.
         return  DisclosureJsonHelper.copyList(allDim,DimensionInfo.class);
        }else {
            return allDim;
        }
    }

    /**
     * 获取所有维度
     */
    @Deprecated
    public Map<Object, DynamicObject> getDimMap() {
        // Unlike getDimList, this result is not thread-cached, and it also selects issysdimension.
        QFilter qFilter = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> bcmDims = BusinessDataServiceHelper.loadFromCache(dimEntityName,
                "id, number, name, membermodel, issysdimension", qFilter.toArray(), "dseq");
        return bcmDims;
    }

    /**
     * 获取可交互维度编码和dseq映射集合 <key,value>:key为dseq,value为number
     */
    public Map<Integer, String> getDimSortKey() {
        // A LinkedHashMap keeps the dseq-to-number entries in the order the helper returns them.
        Map<Integer, String> desqList = new LinkedHashMap<>(16);
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            desqList.putAll(EBDimensionHelper.getDimSortKey(modelId));
        } else {
            desqList.putAll(BCMDimensionHelper.getDimSortKey(modelId));
        }
        return desqList;
    }

    /**
     * 获取维度成员Map
     * @param filterDimIdList 过滤的维度ID
     */
    @Deprecated
    public Map<String, Set<Long>> getDimDataMap(List<String> filterDimIdList) {
        List<DimensionInfo> dimList = this.getDimList();
        Map<String, Set<Long>> dimMap = new HashMap<>(16);
        for (DimensionInfo dimInfo : dimList) {
            if (filterDimIdList != null && filterDimIdList.size() > 0 && !filterDimIdList.contains(dimInfo.getId().toString())) {
                continue;
            }

            // The key packs five fields with "/": for example
            // "7/account/Account/bcm_accountmembertree/A". The id is the first segment, which the
            // reordering below matches on.
            String dimKey = dimInfo.getId() + "/" + dimInfo.getNumber().toLowerCase() + "/" + dimInfo.getName() + "/" +
                    dimInfo.getEntityName() + "/" + dimInfo.getShortNumber();

            // Each dimension key maps to a member-id set created here.
            Set<Long> allMemberIds = new HashSet<>(1);
            if (dimMap.get(dimKey) == null) {
                dimMap.put(dimKey, allMemberIds);
            } else {
                Set<Long> hasMemberIds = dimMap.get(dimKey);
                hasMemberIds.addAll(allMemberIds);
            }
        }

        //按照传递过来的顺序进行排序
        if (filterDimIdList != null && filterDimIdList.size() > 0) {
            Map<String, Set<Long>> dimOrderMap = new LinkedHashMap<>(16);
            for (String id : filterDimIdList) {
                // The key is split on "/" to compare its first segment, the id, with the requested
                // id string.
                String findKey = dimMap.keySet().stream().filter(x -> x.split("/")[0].equals(id)).findAny().orElse(null);
                if (StringUtils.isEmpty(findKey)) {
                    continue;
                }
                dimOrderMap.put(findKey, dimMap.get(findKey));
            }
            dimMap = dimOrderMap;
        }

        return dimMap;
    }

    /**
     * 获取维度对象集合
     * @param filterDimIdList 过滤的维度ID
     */
    public List<DimensionInfo> getDimDataByIds(List<String> filterDimIdList) {
        List<DimensionInfo> dimList = this.getDimList();

        // A null or empty filter returns every dimension in dseq order.
        if (filterDimIdList != null && filterDimIdList.size() > 0) {
            List<DimensionInfo> newDimList = new ArrayList<>(dimList.size());
            for (String id : filterDimIdList) {
                // Ids are compared as strings ignoring case. Unknown ids are skipped, and an id
                // listed twice adds the dimension twice.
                DimensionInfo findKey = dimList.stream().filter(x -> x.getId().toString().equalsIgnoreCase(id)).findAny().orElse(null);
                if (findKey == null) {
                    continue;
                }
                newDimList.add(findKey);
            }
            dimList = newDimList;
        }
        return dimList;
    }

}
