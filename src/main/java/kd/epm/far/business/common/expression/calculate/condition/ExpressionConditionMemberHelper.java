/*
 * Checks member conditions against the model and turns them into filter text. check validates the
 * range keyword against RangeEnum, and the member against the dimension found by the column
 * number. getFilter gives a plain equality when there is no recognised range, or when the range is
 * VALUE_10. Any other range is expanded through the model into an "in" list of member numbers.
 * Every member number is quoted with single quotes doubled.
 */
package kd.epm.far.business.common.expression.calculate.condition;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionMember;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.common.common.enums.RangeEnum;

public class ExpressionConditionMemberHelper {
    /**
     * 检查条件参数
     *
     * @param modelStrategyEx
     * @param column
     * @param conditionItem
     * @return
     */
    public static ResultInfo check(ModelStrategyEx modelStrategyEx, DataSetCaclColumn column, ExpressionDSConditionMember conditionItem) {
        // Checks run in order: a null item passes, then an unknown range keyword fails, then an
        // empty member passes. Member existence is checked only when a model is given and the
        // column's dimension is among getDimList(false).
        String tips = "";
        if (conditionItem == null) {
            return ResultInfo.success();
        }
        if (StringUtils.isNotEmpty(conditionItem.getRangeKey())) {
            // Range keywords are matched against RangeEnum numbers, ignoring case.
            RangeEnum find = Arrays.stream(RangeEnum.values()).
                    filter(m -> conditionItem.getRangeKey().equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
            if (find == null) {
                tips = String.format(ResManager.loadKDString("条件参数中范围\"%1$s\"不存在。", "ExpressionDSHelper_8",
                        "epm-far-business", new Object[0]), conditionItem.getRangeKey());
                return ResultInfo.fail(tips);
            }
        }
        // MEMBER为空直接认为成功
        if (StringUtils.isEmpty(conditionItem.getMemberNumber())) {
            return ResultInfo.success();
        }

        if (modelStrategyEx != null) {
            // 维度是否存在
            DimensionInfo dimensionInfo = modelStrategyEx.getDim().getDimList(false).stream().filter(m -> column.getNumber().equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
            // A column whose dimension the model does not list passes without any member check.
            if (dimensionInfo == null) {
                return ResultInfo.success();
            }
            // 成员是否存在
            if (modelStrategyEx != null) {
                // The member is looked up by number within the matched dimension; a missing member
                // fails with a localized message.
                DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimensionInfo.getNumber(), conditionItem.getMemberNumber(), false);
                if (memberInfo == null) {
                    tips = String.format(ResManager.loadKDString("条件参数中成员\"%1$s\"不存在。", "ExpressionDSHelper_7",
                            "epm-far-business", new Object[0]), conditionItem.getMemberNumber());
                    return ResultInfo.fail(tips);
                }
            }
        }

        return ResultInfo.success();
    }

    // 返回条件语句
    public static String getFilter(ModelStrategyEx modelStrategyEx, ExpressionDSConditionMember conditionItem, DataSetCaclColumn column, String datasetColumn) {
        StringBuilder filterStr = new StringBuilder();
        if (column == null) {
            return filterStr.toString();
        }
        // A null column or an empty member number gives an empty filter.
        if (StringUtils.isEmpty(conditionItem.getMemberNumber())) {
            return filterStr.toString();
        }
        RangeEnum find = null;
        // An unrecognised range keyword leaves find null, and that leads to the equality branch
        // below.
        if (StringUtils.isNotEmpty(conditionItem.getRangeKey())) {
            find = Arrays.stream(RangeEnum.values()).
                    filter(m -> conditionItem.getRangeKey().equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
        }
        // A range other than VALUE_10 needs the model, which is used here without a null check;
        // VALUE_10 is filtered like no range.
        if (find != null && !RangeEnum.VALUE_10.getNumber().equalsIgnoreCase(find.getNumber())) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), column.getNumber());
            if (dimensionInfo != null) {
                DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(column.getNumber(), conditionItem.getMemberNumber(), false);
                if (memberInfo != null) {
                    if (find != null) {
                        // The chosen range value is stored on the member info before the range is
                        // requested for it.
                        memberInfo.setRange(find.getValue());
                    }
                    DimMemberRange range = modelStrategyEx.getDimMember().getMemberRange(dimensionInfo, memberInfo);
                    // A missing dimension, member or range, or a range with no members, leaves the
                    // filter empty.
                    if (range != null && range.getMemberInfos().size() > 0) {
                        filterStr.append(datasetColumn);
                        filterStr.append(" in ");
                        filterStr.append(" ( ");
                        filterStr.append(getMemberRangeFilterStr(range.getMemberInfos()));
                        filterStr.append(" ) ");
                    }
                }
            }
        } else {
            // For example, member "A'1" on column c gives "c='A''1'".
            filterStr.append(datasetColumn);
            filterStr.append("=");
            filterStr.append("'");
            filterStr.append(quoteText(conditionItem.getMemberNumber()));
            filterStr.append("'");
        }

        return filterStr.toString();
    }

    private static String quoteText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    // 返回条件语句下的IN值
    private static String getMemberRangeFilterStr(List<DimMemberInfo> memberInfos) {
        // Joins member numbers into a quoted, comma-separated list. For example, members A and B'C
        // give "'A','B''C'".
        StringBuilder memberStr = new StringBuilder();
        for (DimMemberInfo m : memberInfos) {
            if (memberStr.length() == 0) {
                memberStr.append("'");
                memberStr.append(quoteText(m.getNumber()));
                memberStr.append("'");
            } else {
                memberStr.append(",'");
                memberStr.append(quoteText(m.getNumber()));
                memberStr.append("'");
            }
        }
        return memberStr.toString();
    }
}
