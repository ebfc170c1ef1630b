/*
 * Provides shared rewriting helpers for dataset expressions. An expression is a comma-separated
 * list of "dimension.member" pairs, and the member part may be a braced, semicolon-separated list.
 * Subclasses pass an expression through handleVars, which replaces $name$ tokens; handleRange,
 * which expands "member.range" entries inside braces into member lists fetched from the model
 * service; and handleCur, which resolves current-member markers from a map of dimension to member
 * set. They can then add default members for dimensions the expression leaves out. No instance
 * state is kept; only the compiled brace pattern is shared.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.calculate.cal.DataSetExtService;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DmPeriodAndFyUtil;
import kd.epm.far.business.common.enums.FormulaExceptionEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;

import org.apache.commons.lang.StringUtils;

public class AbstractInput {
    /**
     * The lazy quantifier makes "A.{x},B.{y;z}" yield two groups instead of one spanning from the
     * first "{" to the last "}".
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");


    /**
     * Rebuilds the expression pair by pair. A plain current marker takes the first element that
     * memberMap's set yields for the upper-cased dimension. An offset marker, allowed only on FY
     * and P, shifts that dimension's current value by the parsed offset. A current-set marker
     * expands to the whole set, and other members pass through unchanged. A missing memberMap
     * entry throws. One resulting member is written bare and several are rewrapped in braces, so
     * "E.{X;Y}" without markers comes back as "E.{X;Y}".
     */
    protected String handleCur(String shownumber,String formulaExpression, Map<String, Set<String>> memberMap) {
        if (StringUtils.isEmpty(formulaExpression)) {
            return formulaExpression;
        }

        String[] dims = formulaExpression.split(",");
        List<String> dimsList = new ArrayList<>(16);
        String cur = "";
        Object offset = 0;
        for (String dim: dims) {
            String[] dimMember =  DatasetExpressionHelper.splitDimAndMemb(dim);
            // A pair without a dimension/member separator is rejected before any member is
            // examined.
            if (dimMember.length < 2) {
                throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(), dim));
            }
            String right = dimMember[1];
            // Upper-cased only for memberMap lookups; the output keeps the dimension as written.
            String dimNumber = dimMember[0].toUpperCase();
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            Collection<String> members =  Arrays.asList( para.split(";"));

            List<String> dimvaluemembers = new ArrayList<String>(members.size());

            for (String member: members) {
                //如果是当前期间
                if (DatasetSpecialVarHelper.isEqualsCurVar(member)) {
                    //从传递的维中获取当前期间的值
                    if (Objects.nonNull(memberMap) && memberMap.containsKey(dimNumber)) {
                        // For an empty set, iterator().next() throws NoSuchElementException.
                        dimMember[1] = memberMap.get(dimNumber).iterator().next();
                        dimvaluemembers.add(dimMember[1]);
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                    continue;
                }
                //期间用$年$,$期间$表示
                if (DatasetSpecialVarHelper.isContainCurVar(member) && DmPeriodAndFyUtil.validCur(member)) {
                    // The comparison is case-sensitive, so the offset form is accepted only when
                    // the dimension is written exactly "FY" or "P"; any other dimension raises the
                    // business error below.
                    if (Objects.equals(dimMember[0], "FY") || Objects.equals(dimMember[0], "P")) {
                        Object off = DmPeriodAndFyUtil.getCurOffset(member);
                        if (off instanceof Integer) {
                            offset = off;
                        }
                        //获取当前期间或年度
                        if (Objects.nonNull(memberMap) && memberMap.containsKey(dimMember[0])) {
                            cur = memberMap.get(dimMember[0]).iterator().next();
                            //根据维和期间处理偏移量
                            dimvaluemembers.add(DmPeriodAndFyUtil.getPeriodOrFyByOffset(shownumber, dimMember[0], cur, offset));
                        } else {
                            throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                        }
                    } else {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员“%s” 。",
                                        "DataSetTurnFormulaUtil_2",
                                        "epm-far-business", new Object[0]), dimMember[0]));
                    }
                    continue;
                }
                //如果是当前集合,直接传递过来即可
                if(DatasetSpecialVarHelper.isEqualsCursVar(member)){
                    if (Objects.nonNull(memberMap) && memberMap.containsKey(dimNumber)) {
                        Set<String> curs = memberMap.get(dimNumber);
                        dimvaluemembers.addAll(curs);
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                    continue;
                }

                dimvaluemembers.add(member);

            }

            StringBuilder sb = new StringBuilder();
            sb.append(dimMember[0]).append(".");
            // Several members are wrapped in braces again. For example, a set marker resolved to
            // {M1, M2} becomes "P.{M1;M2}", while a one-element set gives "P.M1".
            if(dimvaluemembers.size()>1){
                sb.append("{").append(Joiner.on(";").join(dimvaluemembers)).append("}");
            }else{
                sb.append(dimvaluemembers.get(0));
            }

            dimsList.add(sb.toString());

        }
        return Joiner.on(",").join(dimsList);
    }

    /**
     * Only brace groups whose text contains "." are treated as range lists. Each group is located
     * in the formula, and its dimension is read from the text before it and resolved to a
     * dimension number. Each "member.K" entry whose K is a RangeEnum number is then replaced by
     * the member numbers the BCM service returns. For example, "Acc.{A1.K}" becomes "Acc.{M1;M2}"
     * when the service returns M1 and M2. Replacements are collected first and applied at the end.
     */
    protected String handleRange(Long modelId, String formula){

        if(kd.bos.util.StringUtils.isEmpty(formula)){
            return formula;
        }
        List<String> list = matchStr(formula, EXPRESSION_CHECK_MULTI_MUMBER_REGEX);
        if(list.isEmpty()){
            return formula;
        }

        //存储需要替换的字符串
        Map<String, String> needReplaceMap = Maps.newHashMap();
        int searchFrom = 0;

        for (String multiMumber : list) {
            if(!multiMumber.contains(".")){
                continue;
            }

            String[] split = multiMumber.split(";");

            // index is the position right after the opening brace. searchFrom moves forward so
            // that a later identical group is found at its own place. If the closed group is not
            // found, the first occurrence of "{" plus the group text is used instead.
            int index = formula.indexOf("{" + multiMumber + "}", searchFrom) + 1;
            if(index ==0 ){
                index = getFirstIndex(formula, "{" + multiMumber) + 1;
            }
            searchFrom = index;
            int firstIndex = formula.substring(0, index).lastIndexOf(",");
            // The dimension runs from just after the preceding comma up to, but excluding, the "."
            // and "{". For "E.a,Acc.{A1.K}", index is 9 and the last comma is at 3, so dim is
            // substring(4, 7), which is "Acc".
            String dim = formula.substring(firstIndex + 1, index - 2);

            // Double quotes become spaces and are trimmed away, so a quoted dimension name
            // resolves the same as an unquoted one.
            dim = dim.replace('\"',' ').trim();
            String dimNumber = DimTypesEnum.getDimNumber(dim, modelId);

            for( String s : split){
                if(!s.contains(".") || s.endsWith(".")){
                    continue;
                }

                // The split happens at the last dot, so "A.B.K" gives the member "A.B" and the
                // range "K".
                String firstInfo = s.substring(0, s.lastIndexOf("."));
                String lastInfo = s.substring(s.lastIndexOf(".") + 1);

                RangeEnum rangeEnum = RangeEnum.getRangeByNumber(lastInfo);

                if(rangeEnum == null){
                    continue;
                }

                Set<String> result = BCMMsServiceHelper.batchGetMemberNumbers(BCMDimensionHelper.findModelNumberById(modelId), dimNumber, firstInfo, RangeEnum.getRangeByNumberOrName(lastInfo));
                String replaceStr = String.join(";", result);

                // An empty result is an error only when the entry is the group's sole element.
                // Otherwise the entry is removed together with a separator. If the next character
                // at its first occurrence in the formula is ";", "s;" is dropped. If the entry
                // closes the group and follows a ";", ";s}" becomes "}".
                if(StringUtils.isEmpty(replaceStr)){
                    if(split.length == 1){
                        throw new KDBizException(ResManager.loadKDString("未找到符合条件的成员。",
                                "DataSetTurnFormulaUtil_3",
                                "epm-far-business", new Object[0]));
                    }else {
                        char c = formula.charAt(getFirstIndex(formula, s) + s.length());
                        if(Objects.equals(c,';')){
                            needReplaceMap.put(s + ";", replaceStr);

                            continue;
                        }
                        if(Objects.equals(c,'}') && Objects.equals(formula.charAt(getFirstIndex(formula, s) - 1),';')){
                            needReplaceMap.put(";" + s + "}", "}");
                            continue;
                        }
                    }
                }

                needReplaceMap.put(s,replaceStr);
            }
        }

        // Applied in HashMap order; String.replace substitutes every occurrence of a key anywhere
        // in the formula, not just inside the group where it was found.
        for (Map.Entry<String, String> needReplace : needReplaceMap.entrySet()) {
            formula = formula.replace(needReplace.getKey(),needReplace.getValue());
        }

        return formula;
    }

    /**
     * Knuth-Morris-Pratt search that returns the start of the first occurrence of childStr in
     * oldStr, 0 for an empty childStr, and -1 when there is no match. The first loop builds pi,
     * where pi[i] is the length of the longest proper prefix of childStr[0..i] that is also its
     * suffix; for "aba", pi is [0,0,1]. The second loop scans oldStr once, falling back through pi
     * on mismatches.
     */
    protected int getFirstIndex(String oldStr,String childStr){
        int oldLength = oldStr.length();
        int childLength = childStr.length();

        if(childLength == 0){
            return 0;
        }

        int[] pi = new int[childLength];
        int j=0;
        for(int i=1;i<childLength;i++){
            while(j>0 && childStr.charAt(i)!=childStr.charAt(j)){
                j = pi[j-1];
            }
            if(childStr.charAt(i)==childStr.charAt(j)){
                j++;
            }
            pi[i] = j;
        }
        j = 0;
        for(int i=0;i<oldLength;i++){
            while(j>0 && oldStr.charAt(i)!=childStr.charAt(j)){
                j = pi[j-1];
            }
            if(oldStr.charAt(i)==childStr.charAt(j)){
                j++;
            }
            if(j==childLength){
                return i-childLength+1;
            }
        }
        return -1;
    }

    /**
     * Returns the contents of each brace group without the braces, in order of appearance; for
     * example, "A.{x},B.{y;z}" gives ["x", "y;z"].
     */
    protected List<String>  matchStr(String str, Pattern pattern){
        Matcher matcher = pattern.matcher(str);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()){
            //获取非{}的部分
            String findStr = matcher.group();
            list.add(findStr.substring(1,findStr.length() -1));
        }
        return list;
    }

    protected String handleVars(String expression,Map<String, ?> params){
        return handleAllVars(expression,params);
    }

    //处理变量
    public static String handleAllVars(String expression, Map<String, ?> params) {
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");
        Matcher m = VARIABLE_REGEX.matcher(expression);
        String replacedFormula = expression;
        //检查维度写重复
        DatasetExpressionHelper.checkDimRepeatExpression(replacedFormula, null);

        while (m.find()) {
            String replacedString = expression.substring(m.start(), m.end());
            String varNumber = expression.substring(m.start() + 1, m.end() - 1);
            boolean isReplace = false;

            // params must be non-null once any token is found, since containsKey is called on it
            // directly.
            if (params.containsKey(varNumber)) {
                replacedFormula = replacedFormula.replace(replacedString, params.get(varNumber).toString());
                isReplace = true;
            }
            if (isReplace) {
                //检查维度写重复
                DatasetExpressionHelper.checkDimRepeatExpression(replacedFormula, "$" + varNumber + "$");
            }
        }

        return replacedFormula;
    }


    /**
     * Works like handleAllVars with a fallback source. When params is non-empty it is the only
     * source of values. Otherwise the variables are loaded for this dataset and chapter through
     * DataSetExtService.
     */
    protected String  getFormulaReplaceVars(Long datasetId, String formulaExpression, Map<String, Object> params,Long chapterId){
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        //没有传递参数，从数据集重新获取
        if(CollectionUtils.isEmpty(params)){
            DataSetExtService dataSetExtService = new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(Collections.singletonList(datasetId), chapterId);
        }else {
            dsVars = params;
        }

        Matcher m = VARIABLE_REGEX.matcher(formulaExpression);


        String replacedFormula = formulaExpression;
        //检查维度写重复
        DatasetExpressionHelper.checkDimRepeatExpression(replacedFormula, null);

        while (m.find()) {
            String replacedString = formulaExpression.substring(m.start(), m.end());
            String varNumber = formulaExpression.substring(m.start() + 1, m.end() - 1);
            boolean isReplace = false;

            if (replaceFlag && params.containsKey(varNumber)) {
                replacedFormula = replacedFormula.replace(replacedString, params.get(varNumber).toString());
                isReplace = true;
            } else if (dsVars.containsKey(varNumber)) {
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
                isReplace = true;
            }
            if (isReplace) {
                //检查维度写重复
                DatasetExpressionHelper.checkDimRepeatExpression(replacedFormula, "$" + varNumber + "$");
            }
        }

        return replacedFormula;
    }


    /**
     * 为公式中未设置的参数填充默认成员
     */
    protected String  fillMissedParams(Long modelId, String defValue,String expression) {
        // The order of the pairs already in the expression is kept, and each dimension of the
        // model that is missing by short number gets the default member chosen by defValue. A
        // dimension with no default stays absent. The output lists the original pairs first,
        // followed by the added ones in the order of the model's short-number map.
        Map<String, String> formulaDim2member = getDimMapbyFormula(expression);
        Set<String> dimKeys = formulaDim2member.keySet();
        String cube = BCMDimensionHelper.findModelNumberById(modelId);
        Map<String, String> shortNumber2Num = BCMDimensionHelper.getDimensionShortNumber2NumberMap(cube);

        for (Map.Entry<String, String> num : shortNumber2Num.entrySet()) {
            String shortnumber = num.getKey();
            if (dimKeys.contains(shortnumber)) {
                //说明已经有值了
                continue;
            }
            String entity = BCMDimensionHelper.getDimMembEntityNumByDimNum(num.getValue());
            DynamicObject dim = BCMDimensionHelper.getDimByNumber(num.getValue(), modelId, "bcm_dimension");
            //为公式的维度填充默认成员
            String number = DatasetServiceHelper.getDefaultMemberNumber(modelId, defValue, shortnumber, entity, dim.getLong("id"));
            if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                formulaDim2member.put(shortnumber, number);
            }
        }

        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue()).collect(Collectors.joining(","));
    }


    /**
     * Pairs that do not split into exactly two parts are dropped. A repeated dimension keeps its
     * first position but takes the later member. Any exception discards everything and returns an
     * empty map.
     */
    protected Map<String,String> getDimMapbyFormula(String formulatext) {
        Map<String, String> formulaDim2member = new LinkedHashMap<>(16);
        String[] dim2MemArr = formulatext.split(",");
        try {
            for(String item : dim2MemArr){
                String[] splitArr = DatasetExpressionHelper.splitDimAndMemb(item);
                if (splitArr.length == 2) {
                    formulaDim2member.put(splitArr[0], splitArr[1]);
                }
            }
            return formulaDim2member;
        } catch (Exception e) {
            return new HashMap<>(0);
        }
    }


    /**
     * Returns the expression unchanged; subclasses can override it.
     */
    protected String filterFormulaStringForExModel(String expression){
        return expression;
    }




}
