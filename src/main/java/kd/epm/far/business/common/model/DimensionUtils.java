/*
 * Looks up dimensions in an in-memory list by number, entity name or id, and converts dimension
 * and member objects into plain maps. Members can be built from a DynamicObject or from a raw map.
 * In the output maps the id is always a string.
 */
package kd.epm.far.business.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * @ Description：维度操作类
 */
public class DimensionUtils {

    /**
     * Returns null for a null or empty list or an empty number; when several entries match, the
     * first in list order wins.
     */
    public static DimensionInfo getDimByNumber(List<DimensionInfo> dimList, String dimNumber) {
        if (dimList == null || dimList.size() == 0) {
            return null;
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        // The comparison runs on the argument, so an entry whose own number is null simply does
        // not match.
        DimensionInfo find = dimList.stream().filter(
                m -> dimNumber.equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
        return find;
    }

    public static DimensionInfo getDimByEntity(List<DimensionInfo> dimList, String entityNumber) {
        if (dimList == null || dimList.size() == 0) {
            return null;
        }
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // Entity names are compared case-insensitively, as numbers are in getDimByNumber.
        DimensionInfo find = dimList.stream().filter(
                m -> entityNumber.equalsIgnoreCase(m.getEntityName())).findFirst().orElse(null);
        return find;
    }


    /**
     * The id argument is not checked; a null dimId matches nothing and returns null, but every
     * entry scanned must have a non-null id.
     */
    public static DimensionInfo getDimById(List<DimensionInfo> dimList, Long dimId) {
        if (dimList == null || dimList.size() == 0) {
            return null;
        }
        DimensionInfo find = dimList.stream().filter(
                m -> m.getId().equals(dimId)).findFirst().orElse(null);
        return find;
    }



    public static List<Map<String, Object>> dimConvertToMap(List<DimensionInfo> dimList) {
        // dimList must be non-null, and a null entry becomes a null map in the result.
        List<Map<String, Object>> result = new ArrayList<>(dimList.size());
        for (DimensionInfo item : dimList) {
            result.add(dimConvertToMap(item));
        }
        return result;
    }

    public static Map<String, Object> dimConvertToMap(DimensionInfo dim) {
        if (dim == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>(16);
        // The id is turned into a string, so the dimension must have a non-null id.
        item.put("id", dim.getId().toString());
        item.put("number", dim.getNumber());
        item.put("shortNumber", dim.getShortNumber());
        item.put("name", dim.getName());
        item.put("entityName", dim.getEntityName());
        return item;
    }

    public static DimMemberInfo convertToMemberInfo(DynamicObject memberDy) {
        if (memberDy == null) {
            return null;
        }
        DimMemberInfo memberInfo = new DimMemberInfo();
        memberInfo.setId(memberDy.getLong("id"));
        memberInfo.setName(memberDy.getString("name"));
        memberInfo.setNumber(memberDy.getString("number"));
        return memberInfo;
    }
    public static DimMemberInfo convertToMemberInfo(Map memberDy) {
        if (memberDy == null) {
            return null;
        }
        DimMemberInfo memberInfo = new DimMemberInfo();
        // The fields are read through TypeUtils map helpers, so the id and name are converted from
        // whatever type the map holds.
        memberInfo.setId(TypeUtils.getMapValueLong(memberDy,"id"));
        memberInfo.setName(TypeUtils.getMapValueString(memberDy,"name"));
        memberInfo.setNumber(TypeUtils.getMapValueString(memberDy,"number"));
        return memberInfo;
    }

    public static List<Map<String, Object>> dimMemberConvertToMap(List<DimMemberInfo> members) {
        // members must be non-null, and null members become null entries in the result.
        List<Map<String, Object>> result = new ArrayList<>(members.size());
        for (DimMemberInfo member : members) {
            result.add(dimMemberConvertToMap(member));
        }
        return result;
    }

    public static Map<String, Object> dimMemberConvertToMap(DimMemberInfo member) {
        if (member == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>(16);
        item.put("id", member.getId().toString());
        item.put("number", member.getNumber());
        item.put("name", member.getName());
        return item;
    }



}
