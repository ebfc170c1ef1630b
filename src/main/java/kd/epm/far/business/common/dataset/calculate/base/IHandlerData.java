/*
 * Rewrites a dataset's comma-separated dimension expression (tokens such as "D.m" or "D.{m1;m2}")
 * to apply a drill-down or linkage request before the query runs. handlerData picks the path from
 * the handler's linkage type and stores the rewritten expression back into the input.
 * getSubordinateMember turns each drilled member into its children, keyed by the dimension's short
 * number so they line up with the expression's dimension codes. The two rewrite paths then re-emit
 * every token through buildDimList and join the tokens with commas again.
 */
package kd.epm.far.business.common.dataset.calculate.base;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;

public interface IHandlerData {

    /**
     * A null handler leaves the input untouched. Otherwise the handler must be an
     * AnalysisDataHandler, and only the DRILLING and LINKAGE types change the content.
     */
    default void handlerData(DatasetDto dto, FormulaBaseInputDto input, Object dimParams, Object handler) {

        if (Objects.isNull(handler)) {
            return;
        }

        AnalysisDataHandler dataHandler = (AnalysisDataHandler) handler;

        if (Objects.equals(dataHandler.getLinkageEnum(), MoudleLinkageEnum.DRILLING)) {
            input.setContent(drillingData(dto, input.getContent(), dataHandler.getParam()));
        }

        // Linkage receives the handler's main param as the linkage map and its addition param as
        // the drill map, plus dimParams, whose keys are the dimensions allowed to take any linked
        // member.
        if (Objects.equals(dataHandler.getLinkageEnum(), MoudleLinkageEnum.LINKAGE)) {
            input.setContent(linkageData(dto, input.getContent(), dataHandler.getParam(), dataHandler.getAdditionParam(),
                    dimParams));
        }
    }


    /**
     * Builds the new expression in three steps: it drills the members named in dimMapForDrill,
     * then lets each linkage value replace the member list of its dimension, then appends any
     * linked dimensions the expression did not mention. Where a dimension is both drilled and
     * linked, the linkage value wins.
     */
    default String linkageData(DatasetDto dto, String expression, Map<String, String> dimMapForLinkage, Map<String, String> dimMapForDrill, Object dimMembersMap) {
        if (Objects.isNull(dimMembersMap)) {
            throw new KDBizException(ResManager.loadKDString("联动设置缺少关联维度成员。",
                    "MutipleRowDataSet_2", "epm-far-business"));
        }
        // Only the keys are read. A dimension listed here may be linked to a member outside the
        // expression's current member list.
        Set<String> dimMembers = ((Map) dimMembersMap).keySet();
        String modelTypeEnumStr = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelTypeEnumStr);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();

        // Linkage keys are full dimension numbers, and the expression uses short numbers, so each
        // key is translated. Keys that are not dimensions of the dataset's model are dropped
        // silently.
        Map<String, String> newMap = Maps.newHashMapWithExpectedSize(dimMapForLinkage.size());
        for (Map.Entry<String, String> entry : dimMapForLinkage.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDims, entry.getKey());
            if (Objects.isNull(dimensionInfo)) {
                continue;
            }
            newMap.put(dimensionInfo.getShortNumber(), entry.getValue());
        }

        // 下钻
        Map<String, List<String>> mapAboutDill = getSubordinateMember(dto, dimMapForDrill);

        String[] dims = expression.split(",");
        List<String> dimsList = Lists.newArrayList();
        for (String dim : dims) {
            String[] dimMember = DatasetExpressionHelper.splitDimAndMemb(dim);
            String right = dimMember[1];
            // Braces are stripped only when both are present, so "{a;b}" gives [a, b] and a bare
            // "a" gives [a].
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            List<String> members = Arrays.asList(para.split(";"));

            // Entries are removed once used. Drilled dimensions that are absent from the
            // expression are not appended on this path.
            if (mapAboutDill.containsKey(dimMember[0])) {
                members = mapAboutDill.get(dimMember[0]);
                mapAboutDill.remove(dimMember[0]);
            }

            if (newMap.containsKey(dimMember[0])) {
                String member = newMap.get(dimMember[0]);
                newMap.remove(dimMember[0]);
                // Example: for "X.{a;b}" with X linked to c, the call throws unless X is a key of
                // dimMembersMap, because c is not in [a, b]. Linking X to b gives "X.b".
                if (!dimMembers.contains(dimMember[0]) && !members.contains(member)) {
                    throw new KDBizException(ResManager.loadKDString("联动设置缺少关联维度成员。",
                            "MutipleRowDataSet_2", "epm-far-business"));
                }
                members = Collections.singletonList(member);
            }

            buildDimList(dimMember[0], members, dimsList);
        }
        // Whatever is left in newMap belongs to dimensions the expression lacked, so each is added
        // as a single-member token at the end.
        if (!newMap.isEmpty()) {
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                buildDimList(entry.getKey(), Collections.singletonList(entry.getValue()), dimsList);
            }
        }
        return Joiner.on(",").join(dimsList);
    }

    /**
     * Example: for "X.p,Y.q" with p drilled into children p1 and p2, the result is
     * "X.{p1;p2},Y.q". A drilled dimension that is missing from the expression is appended after
     * the existing tokens.
     */
    default String drillingData(DatasetDto dto, String expression, Map<String, String> dimMap) {

        Map<String, List<String>> map = getSubordinateMember(dto, dimMap);
        String[] dims = expression.split(",");

        List<String> dimsList = Lists.newArrayList();
        for (String dim : dims) {
            String[] dimMember = DatasetExpressionHelper.splitDimAndMemb(dim);
            List<String> members;

            if (map.containsKey(dimMember[0])) {
                members = map.get(dimMember[0]);
                map.remove(dimMember[0]);
            } else {
                String right = dimMember[1];
                String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
                members = Arrays.asList(para.split(";"));
            }
            buildDimList(dimMember[0], members, dimsList);
        }

        if (!map.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                buildDimList(entry.getKey(), entry.getValue(), dimsList);
            }
        }

        return Joiner.on(",").join(dimsList);
    }


    default void buildDimList(String shortNumber, List<String> members, List<String> dimsList) {
        dimsList.add(buildDimAndMember(shortNumber, members, "{", ";", "}"));
    }


    /**
     * A single member is written bare ("D.m") and several are braced and joined ("D.{m1;m2}"). An
     * empty list fails on get(0) with IndexOutOfBoundsException.
     */
    default String buildDimAndMember(String dimMember, List<String> newMembers, String leftBracket, String semicolon, String rightBracket) {
        StringBuilder sb = new StringBuilder();
        sb.append(dimMember);
        sb.append(".");
        if (newMembers.size() > 1) {
            sb.append(leftBracket);
            sb.append(Joiner.on(semicolon).join(newMembers));
            sb.append(rightBracket);
        } else {
            sb.append(newMembers.get(0));
        }
        return sb.toString();
    }


    /**
     * Returns a map from short number to child member numbers for each drilled dimension that
     * exists in the model. Members that cannot be found are skipped without an error.
     */
    default Map<String, List<String>> getSubordinateMember(DatasetDto dto, Map<String, String> dimMap) {
        String modelTypeEnumStr = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelTypeEnumStr);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        String number = BCMMemberReader.findModelNumberById(dto.getDataSrcId());

        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dimNumber = entry.getKey();
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDims, dimNumber);
            if (Objects.isNull(dimensionInfo)) {
                continue;
            }

            BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(number, dimNumber, entry.getValue());
            if (Objects.nonNull(memberByNumber)
                    && !Objects.equals(BCMMemberTreeNode.NotFoundTreeNode, memberByNumber)) {
                // A leaf has no children to drill into, so drilling one is rejected instead of
                // producing an empty member list.
                if (memberByNumber.isLeaf()) {
                    throw new KDBizException(ResManager.loadKDString("请钻取非明细节点。",
                            "MutipleRowDataSet_1", "epm-far-business"));
                }
                map.put(dimensionInfo.getShortNumber(), memberByNumber.getChildren().stream().map(BCMMemberTreeNode::getNumber).collect(Collectors.toList()));
            }
        }

        return map;
    }


}
