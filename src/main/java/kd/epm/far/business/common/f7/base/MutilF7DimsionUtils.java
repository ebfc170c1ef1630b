/*
 * Looks up entries in a list of MutilF7DimsionInfo by dimension number, ignoring case. getDimInfo
 * and findMultiDimInfoByDimNumber apply the same filter and both return null when nothing matches.
 * getMemberId builds on getDimInfo and turns a miss into an empty list.
 */
package kd.epm.far.business.common.f7.base;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;

public class MutilF7DimsionUtils {

    /**
     * Returns member ids in list order, e.g. dimNumber "entity" matches a dimension numbered
     * "Entity"; an unmatched number gives an empty list.
     */
    public static List<Long> getMemberId(List<MutilF7DimsionInfo> mutilF7DimsionInfos, String dimNumber) {
        List<Long> ids = new ArrayList<>(100);

        MutilF7DimsionInfo dimsionInfo = getDimInfo(mutilF7DimsionInfos, dimNumber);
        if (dimsionInfo == null) {
            return ids;
        }

        return dimsionInfo.getMemberInfos().stream().map(m -> m.getId()).collect(Collectors.toList());
    }


    public static MutilF7DimsionInfo getDimInfo(List<MutilF7DimsionInfo> mutilF7DimsionInfos, String dimNumber) {
        // With duplicate numbers the first entry wins; dimNumber must be non-null, and so must
        // every entry's dimensionInfo, since both are dereferenced.
        return mutilF7DimsionInfos.stream().filter(m -> dimNumber.equalsIgnoreCase(m.getDimensionInfo().getNumber())).findFirst().orElse(null);
    }


    /***
     * 获取多选维度信息
     * @param mutilF7DimsionInfos
     * @param dimNumber
     * @return
     */
    public static MutilF7DimsionInfo findMultiDimInfoByDimNumber(List<MutilF7DimsionInfo> mutilF7DimsionInfos, String dimNumber) {
        MutilF7DimsionInfo find = mutilF7DimsionInfos.stream().filter(m -> dimNumber.equalsIgnoreCase(m.getDimensionInfo().getNumber())).findFirst().orElse(null);
        return find;
    }
}
