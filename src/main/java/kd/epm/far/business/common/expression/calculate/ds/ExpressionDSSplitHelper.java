/*
 * Chooses which parser splits an expression into text and data-set nodes, and offers small queries
 * over the resulting node list. split sends the string to ExpressionDSSplitBindHelper when
 * ExpressionFuncSplitFlagHelper.containExpressionFlag reports true, and to
 * ExpressionDSSplitTextHelper otherwise. splitDefault uses ExpressionDSSplitDefaultTextHelper, and
 * splitALL tries split first and falls back to splitDefault. The queries select nodes whose type
 * equals the Ds type, ignoring case.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionTypeEnum;
import kd.epm.far.business.common.expression.calculate.func.ExpressionFuncSplitFlagHelper;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;

/**
 * 数据集表达式分析，并生成节点
 */
public class ExpressionDSSplitHelper {

    /**
     * Returns an empty list for null or empty input without calling either parser.
     */
    public static List<AbstractExpressionEval> split(String source) {
        List<AbstractExpressionEval> list = new ArrayList<>(10);
        if (source == null || source.length() == 0) {
            return list;
        }

        //含有FLAG
        if (ExpressionFuncSplitFlagHelper.containExpressionFlag(source) == true) {
            List<AbstractExpressionEval> evalList = ExpressionDSSplitBindHelper.split(source);
            if (evalList.size() > 0) {
                list.addAll(evalList);
            }
        } else {
            //不含有FLAG
            List<AbstractExpressionEval> evalList = ExpressionDSSplitTextHelper.split(source);
            if (evalList.size() > 0) {
                list.addAll(evalList);
            }
        }
        return list;
    }

    /**
     * 数据集表达式Default分析，可识别未指定数据集名称的默认数据集，例如：
     * #["字段1,字段2", "字段3=56"] 或 *#["字段1,字段2", "字段3=56"]
     */
    public static List<AbstractExpressionEval> splitDefault(String source) {
        List<AbstractExpressionEval> list = new ArrayList<>(10);
        if (source == null || source.length() == 0) {
            return list;
        }

        //识别默认数据集
        List<AbstractExpressionEval> evalList = ExpressionDSSplitDefaultTextHelper.split(source);
        if (evalList.size() > 0) {
            list.addAll(evalList);
        }
        return list;
    }

    /**
     * 先按常规方式拆分，未识别到数据集时再按默认数据集拆分
     */
    public static List<AbstractExpressionEval> splitALL(String source) {
        // The fallback replaces the first result rather than merging with it.
        // ExpressionDSSplitTextHelper, for one, opens a data set only on '$', so it leaves
        // #["a","k.v=1"] as text, and the fallback is what turns it into a default data set.
        List<AbstractExpressionEval> dsList = split(source);
        boolean isContainDs = isContainDs(dsList);
        if (isContainDs == false) {
            //#["字段1,字段2", "字段3=56"]识别为数据集
            dsList = splitDefault(source);
        }
        return dsList;
    }

    /**
     * 是否包含数据集节点
     */
    public static boolean isContainDs(List<AbstractExpressionEval> list) {
        AbstractExpressionEval find = list.stream().filter(m
            -> ExpressionTypeEnum.Ds.getType().equalsIgnoreCase(m.getType()))
            .findFirst().orElse(null);
        return find != null;
    }

    /**
     * 数据集节点数量
     */
    public static int getDsSize(List<AbstractExpressionEval> list) {
        List<AbstractExpressionEval> finds = list.stream().filter(m
            -> ExpressionTypeEnum.Ds.getType().equalsIgnoreCase(m.getType()))
            .collect(Collectors.toList());
        return finds.size();
    }

    /**
     * Returns the first Ds-typed node that is an ExpressionDSEval, skipping Ds-typed nodes of
     * other classes, or null when there is none.
     */
    public static ExpressionDSEval getDsFirst(List<AbstractExpressionEval> list) {
        List<AbstractExpressionEval> dsList = list.stream().filter(m
            -> ExpressionTypeEnum.Ds.getType().equalsIgnoreCase(m.getType()))
            .collect(Collectors.toList());

        for (AbstractExpressionEval eval : dsList) {
            if (eval instanceof ExpressionDSEval) {
                ExpressionDSEval dsEval = (ExpressionDSEval) eval;
                return dsEval;
            }
        }
        return null;
    }

}
