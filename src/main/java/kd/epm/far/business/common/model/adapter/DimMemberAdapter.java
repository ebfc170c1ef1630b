/*
 * Looks up dimension members of one model and derives range lists, display names, permission
 * filters and remembered default members from them. Each lookup branches on the model type: an EB
 * model goes through EBDimensionHelper, and every other type goes through the BCM helpers and
 * microservice. Queries against a dimension's member entity use the entity name carried by the
 * DimensionInfo. getDefaultMembers is the one place that combines the DimensionAdapter passed in
 * with the number lookup below, appending each resolved default member to its dimension.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.BCMMemberHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.BCMMember;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * @Description 维度成员适配器 <p>
 */
public class DimMemberAdapter extends AbstractAdapter {

    /**
     * Model whose members are read; an invalid id makes both find methods return null without
     * querying.
     */
    private Long modelId;
    /**
     * Chooses the EB or BCM branch in every method; it is also tested with isCM before a
     * permission filter is built.
     */
    private DisModelTypeEnum modelTypeEnum;

    /**
     * Supplies the dimension list that getDefaultMembers fills with members.
     */
    private DimensionAdapter dimensionAdapter;

    public DimMemberAdapter(Long modelId, DisModelTypeEnum modelTypeEnum, DimensionAdapter dimensionAdapter) {
        this.modelId = modelId;
        this.modelTypeEnum = modelTypeEnum;
        this.dimensionAdapter = dimensionAdapter;
    }

    /**
     * 根据维度和成员编码查找成员
     */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber) {
        // KDBizException from the lookup is rethrown to the caller in this overload.
        return findMemberByNumber(dimNumber, memberNumber, true);
    }

    /**
     * 根据维度和成员编码查找成员,异常捕获
     */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber, boolean isShowKdBizException) {
        // A model id rejected by LongUtil.isvalidLong short-circuits to null, so no helper is
        // called.
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        DimMemberInfo memberInfo = null;
        try {
            // The type strings are compared ignoring case, so "eb" and "EB" both take the EB path.
            if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
                memberInfo = EBDimensionHelper.findMemberByNumber(modelId, dimNumber, memberNumber);
            } else {
                // The BCM service is addressed by model number, so the id is first resolved to
                // that number.
                String modelNumber = BCMDataReader.findModelNumberById(modelId);
                BCMMember bcmMember = BCMMsServiceHelper.findMemberByNumber(modelNumber, dimNumber, memberNumber);
                // A missing member or one whose id fails isvalidLong counts as not found, and null
                // is returned.
                if (bcmMember == null || !LongUtil.isvalidLong(bcmMember.getMemberId())) {
                    return null;
                }
                memberInfo = new DimMemberInfo();
                memberInfo.setId(bcmMember.getMemberId());
                memberInfo.setNumber(bcmMember.getNumber());
                memberInfo.setName(bcmMember.getName());
            }
        } catch (KDBizException kdBizException) {
            // When the flag is false the exception is swallowed and null is returned, because
            // memberInfo is only assigned after a lookup succeeds. Exceptions of any other type
            // always propagate.
            if (isShowKdBizException) {
                throw kdBizException;
            }
        }
        return memberInfo;
    }

    public DimMemberInfo findMemberById(String entityNumber,Long memberId) {
        return findMemberById(entityNumber, memberId, true);
    }

    /**
     * This method mirrors findMemberByNumber, but it looks the member up by id within the given
     * member entity, and the BCM call takes the model id directly.
     */
    public DimMemberInfo findMemberById(String entityNumber,Long memberId, boolean isShowKdBizException) {
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        DimMemberInfo memberInfo = null;
        try {
            if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
                memberInfo = EBDimensionHelper.getDimMemberById(modelId, entityNumber, memberId);
            } else {
                BCMMember bcmMember = BCMMsServiceHelper.findMemberById(modelId, entityNumber, memberId);
                if (bcmMember == null || !LongUtil.isvalidLong(bcmMember.getMemberId())) {
                    return null;
                }
                memberInfo = new DimMemberInfo();
                memberInfo.setId(bcmMember.getMemberId());
                memberInfo.setNumber(bcmMember.getNumber());
                memberInfo.setName(bcmMember.getName());
            }
        } catch (KDBizException kdBizException) {
            if (isShowKdBizException) {
                throw kdBizException;
            }
        }
        return memberInfo;
    }

    /**
     * 根据维度和成员编码查找成员ID和编码
     */
    public List<DimMemberInfo> getMemberIdsByNumber(DimensionInfo dimension, List<String> memberNumbers) {
        List<DimMemberInfo> memberInfos = new ArrayList<>(1);
        // A null dimension, or a null or empty number list, yields an empty list, and no query is
        // run.
        if (dimension == null || memberNumbers == null || memberNumbers.size() == 0) {
            return memberInfos;
        }
        QFBuilder qf = new QFBuilder("number", "in", memberNumbers);
        qf.and("dimension", "=", dimension.getId());
        qf.and("model", "=", modelId);
        // The query uses an "in" filter, so input numbers with no matching member are dropped
        // silently. Duplicate input numbers do not duplicate rows, and result order is not tied to
        // input order.
        DynamicObjectCollection allmembers = QueryServiceHelper.query(dimension.getEntityName(), "id,number,name,longnumber",
                qf.toArray());
        memberInfos = new ArrayList<>(allmembers.size());
        for (DynamicObject item : allmembers) {
            DimMemberInfo memberInfo = new DimMemberInfo();
            memberInfo.setId(item.getLong("id"));
            memberInfo.setNumber(item.getString("number"));
            memberInfo.setName(item.getString("name"));
            memberInfos.add(memberInfo);
        }
        return memberInfos;
    }

    /**
     * 批量获取成员范围集合数据
     */
    public List<DimMemberRange> getMemberRanges(DimensionInfo dim, List<DimMemberInfo> sourceMembers) {
        List<DimMemberRange> memberRanges = new ArrayList<>(100);
        // An EB model has no range expansion: each source becomes a range whose member list is
        // just that source. Two sources give two single-member ranges.
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            for (DimMemberInfo source : sourceMembers) {
                DimMemberRange range = new DimMemberRange();
                range.setSource(source);
                range.setMemberInfos(Collections.singletonList(source));
                memberRanges.add(range);
            }
        } else {
            // For other model types the helper's list replaces the preallocated one entirely.
            memberRanges = BCMMemberHelper.getMemberRangeDetails(modelId, dim, sourceMembers);
        }
        return memberRanges;
    }

    /**
     * 获取单个成员范围集合数据
     */
    public DimMemberRange getMemberRange(DimensionInfo dim, DimMemberInfo source) {
        List<DimMemberRange> memberRanges = new ArrayList<>(100);
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            DimMemberRange range = new DimMemberRange();
            range.setSource(source);
            range.setMemberInfos(Collections.singletonList(source));
            memberRanges.add(range);
        } else {
            memberRanges = BCMMemberHelper.getMemberRangeDetails(modelId, dim, Collections.singletonList(source));
        }
        // Only the first range is returned. Null means the BCM helper produced no range for the
        // source.
        return memberRanges.size() == 0 ? null : memberRanges.get(0);
    }

    /**
     * 获取范围类成员名称
     */
    public String getRangeName(DimMemberInfo memberInfo) {
        if (memberInfo == null) {
            return "";
        }
        String name = memberInfo.getName();
        if (name == null) {
            name = "";
        }
        // A member whose range equals VALUE_10 is shown by its bare name. A null name becomes "",
        // and a null memberInfo also returns "".
        if (memberInfo.getRange() == RangeEnum.VALUE_10.getValue())
            return name;
        String tips = ResManager.loadKDString("的", "ModelStrategyEx_5", "epm-far-business", new Object[0]);
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberInfo.getRange());
        StringBuilder sb = new StringBuilder();
        // The result concatenates the name, a localized connector and the range name. A member
        // named "A" with another range value prints "A", then the connector, then that range's
        // name.
        sb.append(name).append(tips).append(rangeEnum.getName());
        return sb.toString();
    }

    /**
     * 获取成员权限过滤【针对管报生效】
     */
    public QFilter getPerm(String columName, Long dimsionId) {
        // A filter is built only for model types accepted by isCM; all other types return null,
        // meaning no restriction.
        if (DisModelTypeEnum.isCM(modelTypeEnum.getType())) {
            // The cached filter is keyed by model id and dimension id only. Within one thread, the
            // first column name used for a dimension decides the cached filter, and admins of the
            // model cache null.
            QFilter qFilter = (QFilter)ThreadCache.get(CacheKey.BasePrefixString + modelId + dimsionId + "getPerm",() ->{
                if(BCMDataReader.isAdmin(modelId)){
                    return null;
                } else {
                    BcmPermService bcmPermService = new BcmPermService(modelId, dimsionId);
                    return bcmPermService.getPermQFilter(columName);
                }
            });
            if(qFilter!=null){
                // The cached filter's operator and value are copied into a new QFilter on the
                // caller's column name.
                return new QFilter(columName, qFilter.getCP(), qFilter.getValue());
            }
        }
        return null;
    }

    /**
     * 获取历史默认成员
     */
    public List<DimensionInfo> getDefaultMembers(String defaultDataSet) {
        // A null dataset is normalised to "" before the default-value lookup.
        if (defaultDataSet == null) {
            defaultDataSet = "";
        }
        // Members are appended to the DimensionInfo objects of this list. The no-argument call
        // requests the copyList result rather than the thread-cached list itself.
        List<DimensionInfo> dimList = dimensionAdapter.getDimList();

        for (DimensionInfo dimensionInfo : dimList) {
            // 历史默认成员
            DimDefaultValueVo vo = DimDefaultValueHelper.getDefaultValue(dimensionInfo.getShortNumber(), modelId, modelTypeEnum, defaultDataSet);
            if (vo != null) {
                // 默认成员
                DimMemberInfo memberInfo = findMemberByNumber(dimensionInfo.getNumber(), vo.getDefaultValue(), false);
                if (memberInfo == null) {
                    continue;
                }
                dimensionInfo.getMembers().add(memberInfo);
            }
        }
        return dimList;
    }

    /**
     * 根据编码模糊查询维度成员，按照编码升序，返回前top条数据
     */
    public List<DimMemberInfo> getMemberList(DimensionInfo dimension, String keyword, int top) {
        List<DimMemberInfo> memberInfos = new ArrayList<>(1);

        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.and("dimension", "=", dimension.getId());
        // The keyword is trimmed. A blank keyword adds no number filter, so the first top members
        // of the dimension are returned.
        keyword = keyword == null ? "" : keyword.trim();
        if (StringUtils.isNotEmpty(keyword)) {
            // The keyword is wrapped for a contains match: " 10 " becomes "%10%".
            keyword = '%'+keyword+ '%';
            qf.and("number", "like", keyword);
        }

        // Rows are sorted by number ascending and cut at top rows.
        DynamicObjectCollection allmembers = QueryServiceHelper.query(dimension.getEntityName(), "id,number,name,longnumber",
                qf.toArray(), "number", top);
        memberInfos = new ArrayList<>(allmembers.size());
        for (DynamicObject item : allmembers) {
            DimMemberInfo memberInfo = new DimMemberInfo();
            memberInfo.setId(item.getLong("id"));
            memberInfo.setNumber(item.getString("number"));
            memberInfo.setName(item.getString("name"));
            memberInfos.add(memberInfo);
        }
        return memberInfos;
    }
}
