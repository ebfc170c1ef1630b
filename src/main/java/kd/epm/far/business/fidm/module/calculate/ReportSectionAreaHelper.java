/*
 * Widens a selected cell range so that it covers the expanded form of every saved area it touches.
 * getJoinAreas keeps the saved areas that have an original area and float areas and whose original
 * area overlaps the selection. getRealArea stretches each one's current area by however far the
 * selection reaches past its original area. getFloatArea then returns the bounding box of the
 * selection and all stretched areas.
 */
package kd.epm.far.business.fidm.module.calculate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.ReportSectionAreaInfo;
import kd.epm.far.common.common.util.RangeModel;

public class ReportSectionAreaHelper {


    /**
     * 获取扩展后的区域：合并与所选范围有交集的已扩展区域
     *
     * @param selectedarea   范围
     * @param areaInfos 已经保存的区域信息
     */
    public static String getFloatArea(String selectedarea, List<ReportSectionAreaInfo> areaInfos) {

        String area = "";
        // An empty selection or "ALL" returns "" instead of a range; with no saved areas, or none
        // overlapping, the selection comes back unchanged.
        if (StringUtils.isEmpty(selectedarea) || "ALL".equalsIgnoreCase(selectedarea)) {
            return area;
        }
        area=selectedarea;
        //已经保存的范围信息
        if (areaInfos == null || areaInfos.size() == 0) {
            return area;
        }
        RangeModel cutArea = new RangeModel(selectedarea);
        List<ReportSectionAreaInfo> joinList = getJoinAreas(cutArea, areaInfos);
        if (joinList.size() == 0) {
            return area;
        }
        //调整后的起始位置
        int xStart = cutArea.getX_start();
        int yStart = cutArea.getY_start();
        //终止位置
        int xEnd = cutArea.getX_end();
        int yEnd = cutArea.getY_end();

        // Start coordinates only move down and end coordinates only move up, so the result is the
        // smallest range enclosing the selection and every stretched area.
        for (ReportSectionAreaInfo areaInfo : joinList) {
            RangeModel real = getRealArea(cutArea, areaInfo);
            //计算调整后的起始位置、终止位置
            if (xStart > real.getX_start()) {
                xStart = real.getX_start();
            }
            if (yStart > real.getY_start()) {
                yStart = real.getY_start();
            }
            if (xEnd < real.getX_end()) {
                xEnd = real.getX_end();
            }
            if (yEnd < real.getY_end()) {
                yEnd = real.getY_end();
            }
        }
        //计算调整后的范围
        RangeModel realArea = new RangeModel(selectedarea);
        realArea.setX_start(xStart);
        realArea.setY_start(yStart);
        realArea.setX_end(xEnd);
        realArea.setY_end(yEnd);
        area = realArea.getAreaRangeStr();

        return area;
    }

    // 获取原始区域与剪切范围有交集的已扩展区域
    private static List<ReportSectionAreaInfo> getJoinAreas(RangeModel cutArea, List<ReportSectionAreaInfo> areaInfos) {
        List<ReportSectionAreaInfo> list = new ArrayList<>(areaInfos.size());
        if (areaInfos == null || areaInfos.size() == 0) {
            return list;
        }
        for (ReportSectionAreaInfo areaInfo : areaInfos) {
            // 原始区域未保存，或者相对位置区域未保存，说明这个区域无扩展过，跳过
            if (StringUtils.isEmpty(areaInfo.getOriginalArea()) || areaInfo.getFloatAreas() == null || areaInfo.getFloatAreas().size() == 0) {
                // Entries without an original area or without float areas were never expanded and
                // cannot widen the selection.
                continue;
            }
            RangeModel origin = new RangeModel(areaInfo.getOriginalArea());
            // The overlap test uses closed bounds, so ranges that only share a boundary coordinate
            // still count as touching.
            if (cutArea.getX_end() >= origin.getX_start() && cutArea.getX_start() <= origin.getX_end() && cutArea.getY_end() >= origin.getY_start() && cutArea.getY_start() <= origin.getY_end()) {
                list.add(areaInfo);
            }
        }
        return list;
    }

    // 按剪切范围超出原始区域的部分，计算扩展后的真实区域
    private static RangeModel getRealArea(RangeModel cutArea, ReportSectionAreaInfo areaInfo) {
        // 真实区域
        RangeModel real = new RangeModel(areaInfo.getArea());
        // 原始区域
        RangeModel origin = new RangeModel(areaInfo.getOriginalArea());
        // 剪切范围超出原始区域的距离
        int xStartOffset = origin.getX_start() - cutArea.getX_start();
        // Example on x: selection 2..5, original 3..4 and current 3..8 give start and end offsets
        // of 1, so the current area becomes 2..9; negative offsets are clamped to 0, so a
        // selection inside the original never shrinks the area.
        int yStartOffset = origin.getY_start() - cutArea.getY_start();
        int xEndOffset = cutArea.getX_end() - origin.getX_end();
        int yEndOffset = cutArea.getY_end() - origin.getY_end();
        if (xStartOffset < 0) {
            xStartOffset = 0;
        }
        if (yStartOffset < 0) {
            yStartOffset = 0;
        }
        if (xEndOffset < 0) {
            xEndOffset = 0;
        }
        if (yEndOffset < 0) {
            yEndOffset = 0;
        }
        //计算真实的扩展范围
        real.setX_start(real.getX_start() - xStartOffset);
        real.setY_start(real.getY_start() - yStartOffset);
        real.setX_end(real.getX_end() + xEndOffset);
        real.setY_end(real.getY_end() + yEndOffset);

        return real;
    }
}
