/*
 * Validates and parses dataset "dimension combination" expressions such as "E.A,P.{M1;M2}":
 * comma-separated segments, each a dimension short number and member text split at the first '.'.
 * The entry overloads load a dataset and its single-value definitions, resolve the source cube
 * number, fill a reused DatasetCheckExpParam and pass it to checkExpression(param). That method
 * substitutes $name$ variables, checks characters and separators, and rejects .All/.ALL/.all. For
 * EB-type sources it then resolves members through EbServiceHelper; for other sources it validates
 * dimensions locally. Other helpers flatten expressions into member maps or build member display
 * maps. Every validation failure is raised as KDBizException.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.dto.DatasetCheckExpParam;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DimEntityNumEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 数据集公式帮助类
 */
public class DatasetExpressionHelper {

    /**
     * 维度与成员的分隔符
     */
    protected static final char DIM_MEMB_SEPARATOR = '.';

    /**
     * An entity member containing this sign is treated as a parent_child organization code;
     * checkDcParentChildPattern tips on entity members that lack it.
     */
    private static final String ORG_RELA_SIGN = "_";

    /**
     * The lazy group makes each brace pair match separately: "a.{x;y},b.{z}" yields "{x;y}" and
     * "{z}", not one span from the first '{' to the last '}'.
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");

    /**
     * 范围成员数值索引
     */
    public static final Set<String> RANGE_NUMBER_SET = Sets.newHashSet(
            RangeEnum.VALUE_10.getNumber(), RangeEnum.VALUE_20.getNumber(),
            RangeEnum.VALUE_30.getNumber(), RangeEnum.VALUE_40.getNumber(),
            RangeEnum.VALUE_50.getNumber(), RangeEnum.VALUE_60.getNumber(),
            RangeEnum.VALUE_70.getNumber(), RangeEnum.VALUE_90.getNumber(),
            RangeEnum.VALUE_110.getNumber()
    );

    /**
     * Process members that, combined with currency DC and an entity code without '_', raise the
     * parent_child tip in checkDcParentChildPattern.
     */
    private final static List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt",
            "IRpt", "RAdj");

    /**
     * The whole expression may hold only letters, digits, '-', '_', '.', ',', ';', braces, '$' and
     * '+', and may not start with '_'. It is applied after variable substitution, so a space
     * anywhere, including after a comma, makes the check fail.
     */
    private static String validexp = "^(?!_)[A-Za-z0-9-_.,;{}$\\+\\-]+$";

    /**
     * Checks one chosen multi-value row of a type "3" dataset, or the single-value definition of
     * any other dataset. The source id defaults to the disclosure model's own id.
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Long datasetMutiId, Map<String, Object> varParams) {
        //数据集信息
        DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
        // An unknown dataset id is not an error; there is simply nothing to check.
        if(Objects.isNull(dataSet)){
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        //维度组合数据源cube编码
        ModelInfo fidmmodel = modelStrategyEx.getModel().getModelInfo();
        // The dimension entity of the disclosure model, later used to look up valid dimension
        // short numbers.
        String  modelsourcetype =  modelStrategyEx.getDim().getDimEntity();
        Long datasrcid = fidmmodel.getModelId();
        DatasetCheckExpParam param = new DatasetCheckExpParam();

        //多值
        if (dataSet.getString("type").equalsIgnoreCase("3")) {
            //判断是否存在多值公式
            if(Objects.isNull(datasetMutiId) || datasetMutiId <= 0){
                // A multi-value dataset needs a concrete row id; a null, zero or negative id is
                // rejected before any row is read.
                throw new KDBizException(ResManager.loadKDString("多值数据集公式不能为空。", "DatasetExpressionHelper_1", "epm-far-business"));
            }
            DynamicObject datasetMuti = DatasetDataReader.getMultiDataSetValue(datasetMutiId, true);
            //当为单值公式的时候
            if("1".equals(datasetMuti.getString("formulatype"))){
                Long singleDatasetId = datasetMuti.getLong("single.dataset.id");
                String singleDatasetName = datasetMuti.getString("single.dataset.name");
                DynamicObject singleDyn = DatasetDataReader.getSingleDS(singleDatasetId, false);
                if (Objects.isNull(singleDyn)) {
                    return;
                }

                String oriExpression = singleDyn.getString("expression");
                String datasrctype = singleDyn.getString("datasrctype");
                // In this branch the referenced dataset's source id replaces the default
                // unconditionally, unlike the positive-only override used for plain datasets.
                datasrcid = singleDyn.getLong("datasrcid");
                try {
                    String modelNumber = getDatasetSrcModelNumber(datasrctype, datasrcid);
                    param.setExpression(oriExpression).setModelSourceType(modelsourcetype).setModelId(dmModelId).setDataSrcType(datasrctype).setDataSrcId(datasrcid).setShowTips(false).setVarParams(varParams).setModelNumber(modelNumber).setEbDataset(singleDyn.getString("ebdataset")).setChapterId(dataSet.getLong("chapterid"));
                    checkExpression(param);
                } catch (KDBizException kdEx) {
                    // The referenced dataset's name is prefixed to the message so the user can see
                    // which definition failed.
                    throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                }
            }else{
                //函数公式无须校验
                return;
            }
            //普通数据集
        } else {
            // A plain dataset stores its single-value definition under its own id.
            DynamicObject singleDyn = DatasetDataReader.getSingleDS(datasetId, false);
            if (Objects.isNull(singleDyn)) {
                return;
            }
            String oriExpression = singleDyn.getString("expression");
            String datasrctype = singleDyn.getString("datasrctype");
            Long datasrcidEx = singleDyn.getLong("datasrcid");

            // Only a positive stored source id overrides the model default; a null or 0 value
            // keeps the model's own id.
            if(Objects.nonNull(datasrcidEx) && datasrcidEx > 0){
                datasrcid = datasrcidEx;
            }
            //通过数据源找到cube
            String modelNumber = getDatasetSrcModelNumber(datasrctype, datasrcid);
            param.setExpression(oriExpression).setModelSourceType(modelsourcetype).setModelId(dmModelId).setDataSrcType(datasrctype).setDataSrcId(datasrcid).setShowTips(false).setVarParams(varParams).setModelNumber(modelNumber).setEbDataset(singleDyn.getString("ebdataset")).setChapterId(dataSet.getLong("chapterid"));
            checkExpression(param);
        }
    }

    /**
     * 根据数据源id查询对应的cube编码
     */
    public static String getDatasetSrcModelNumber(String dataSrcType, Long srcId) {
        // The model type is chosen from the source type and id, and the matching strategy loads
        // the model. Its "shownumber" is the cube number that EB member lookups need.
        DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.getModelType(dataSrcType, srcId)).getModel(srcId);
        return model.getString("shownumber");
    }

    /**
     * 校验数据集公式 检查范围标识是否正确
     */
    public static void checkExpression(Long dmModelId, Long datasetId) {
        // Passes no caller variables, so only variables defined for the dataset's model and
        // chapter are substituted.
        checkExpression(dmModelId, datasetId, null);
    }

    /**
     * 校验数据集公式 检查范围标识是否正确
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Map<String, Object> varParams) {
        //数据集信息
        DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
        if(Objects.isNull(dataSet)){
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        //维度组合数据源cubeid
        ModelInfo fidmmodel = modelStrategyEx.getModel().getModelInfo();
        String  modelsourcetype =  modelStrategyEx.getDim().getDimEntity();
        Long datasrcid = fidmmodel.getModelId();
        DatasetCheckExpParam param = new DatasetCheckExpParam();
        if (dataSet.getString("type").equalsIgnoreCase("3")) {
            // Loads every multi-value row whose "dataset" field equals this dataset id.
            DynamicObject[] dyns = DatasetDataReader.getMultiDataSetValues(new QFilter[]{new QFilter("dataset", "=", datasetId)}).toArray(new DynamicObject[0]);
            //循环多值公式
            for (DynamicObject dyn : dyns) {
                if("1".equals(dyn.getString("formulatype"))){
                    Long singleDatasetId = dyn.getLong("single.dataset.id");
                    String singleDatasetName = dyn.getString("single.dataset.name");
                    DynamicObject singleDyn = DatasetDataReader.getSingleDS(singleDatasetId, false);
                    // A row whose referenced dataset is missing is skipped, and the remaining rows
                    // are still checked.
                    if(Objects.isNull(singleDyn)){
                        continue;
                    }
                    String oriExpression = singleDyn.getString("expression");
                    String datasrctype = singleDyn.getString("datasrctype");
                    if (!DataSrcTypeEnum.ISC_METADATA.getType().equals(datasrctype)) {
                        // The same param object is reused for each row. Every setter in the chain
                        // is called again, so no value from the previous row leaks into the next
                        // check.
                        datasrcid = singleDyn.getLong("datasrcid");
                        try {
                            String modelNumber = getDatasetSrcModelNumber(datasrctype, datasrcid);
                            param.setExpression(oriExpression).setModelSourceType(modelsourcetype).setModelId(dmModelId).setDataSrcType(datasrctype).setDataSrcId(datasrcid).setShowTips(false).setVarParams(varParams).setModelNumber(modelNumber).setEbDataset(singleDyn.getString("ebdataset")).setChapterId(dataSet.getLong("chapterid"));
                            checkExpression(param);
                        } catch (KDBizException kdEx) {
                            throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                        }
                    }
                }
            }
        } else {
            DynamicObject singleDyn = DatasetDataReader.getSingleDS(datasetId, false);
            if(Objects.isNull(singleDyn)){
                return;
            }
            String datasrctype = singleDyn.getString("datasrctype");
            // Returns early for these source types, so their expressions are not checked.
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(datasrctype) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(datasrctype)) {
                return;
            }
            String oriExpression = singleDyn.getString("expression");
            Long datasrcidEx = singleDyn.getLong("datasrcid");
            if(Objects.nonNull(datasrcidEx) && datasrcidEx > 0){
                datasrcid = datasrcidEx;
            }
            String modelNumber = getDatasetSrcModelNumber(datasrctype, datasrcid);
            param.setExpression(oriExpression).setModelSourceType(modelsourcetype).setModelId(dmModelId).setDataSrcType(datasrctype).setDataSrcId(datasrcid).setShowTips(false).setVarParams(varParams).setModelNumber(modelNumber).setEbDataset(singleDyn.getString("ebdataset")).setChapterId(dataSet.getLong("chapterid"));
            checkExpression(param);
        }
    }

    /**
     * 获取公式中的变量
     */
    public static List<String> getVarList(String expression) {
        List<String> returnList = Lists.newArrayListWithExpectedSize(16);
        if (StringUtils.isEmpty(expression)) {
            return returnList;
        }
        // Collects each $name$ token: "A.$x$,B.$y-1$" gives ["x", "y-1"].
        Matcher var = VARIABLE_REGEX.matcher(expression);
        while (var.find()) {
            // Drops the surrounding '$' signs.
            String varNumber = expression.substring(var.start() + 1, var.end() - 1);
            returnList.add(varNumber);
        }
        return returnList;
    }

    /**
     * 校验数据集公式 检查正确性
     */
    public static void checkExpression(DatasetCheckExpParam param) {
        // With these defaults, every variable in the expression must exist. Caller values only
        // override variables the dataset already defines.
        String expression = getReplacedVar(param.getExpression(), param.getModelId(), param.getVarParams(), param.getChapterId());
        Pattern p = Pattern.compile(validexp);
        Matcher m = p.matcher(expression);
        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”不能包含`。，、？等特殊字符。", "DatasetSingleNewPlugin_24", "epm-far-business"));
        }
        // Each comma-separated segment must be dimension.member; the checks below run in order,
        // and the first failure wins.
        String[] expressions = expression.split(",");
        if (expressions != null && expressions.length > 0) {
            //首先判断是否缺失“.”
            for (String exp : expressions) {
                // A segment with a closing brace but no opening brace and no '.' means ',' was
                // used inside braces. For example, "P.{M1,M2}" splits into "P.{M1" and "M2}", and
                // "M2}" gets the ';' hint.
                if (!exp.contains(".") && exp.contains("}") && !exp.contains("{")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认是否包含;分隔符 。", "DatasetSingleNewPlugin_61", "epm-far-business"), exp));
                }
                // Any other segment without '.' has no dimension/member separator.
                if (!exp.contains(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认是否包含.分隔符 。", "DatasetSingleNewPlugin_25", "epm-far-business"), exp));
                }
                // A leading or trailing '.' such as "P." or ".M1" leaves the dimension or the
                // member empty.
                if (exp.startsWith(".") || exp.endsWith(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员“%s” 。", "DatasetSingleNewPlugin_26", "epm-far-business"), exp));
                }
            }
        }
        //判断是否有“.All”
        if (!expression.contains(".AllYear") && expression.contains(".All")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.All”，您想要使用的是 “$All”？", "DatasetSingleNewPlugin_32", "epm-far-business"));
        }
        //判断是否有“.ALL”
        if (expression.contains(".ALL")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.ALL”，您想要使用的是 “$ALL”？", "DatasetSingleNewPlugin_37", "epm-far-business"));
        }
        if (expression.contains(".all")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.all”，您想要使用的是 “$all”？", "DatasetSingleNewPlugin_33", "epm-far-business"));
        }

        // EB-type sources are validated by looking up the members in EB; all other sources use
        // local dimension short numbers plus the brace check.
        if (Objects.equals(DisModelTypeEnum.EB, DisModelTypeEnum.getModelType(param.getDataSrcType(), param.getDataSrcId()))){


            checkValidEbDims(expression,param.getModelNumber(),param.getEbDataset(), param.getModelId(), param.getStyle());
        }else {
            //校验维度是否有效
            checkValidDims(expression, param.getModelSourceType(), param.getDataSrcType(), param.getDataSrcId(), param.getShowTips(), param.getStyle());

            //判断多成员公式中是否有非法分隔符
            checkMultiMumber(expression);
        }

    }

    /**
     * Flattens the expression into one map per member and rejects $Curs for guide-style datasets.
     * It replaces $Cur or $Curs with the dimension's EB default value, so the batch lookup
     * receives a real member number instead of the variable token, and then sends all maps to EB
     * in one call.
     */
    private static void checkValidEbDims(String expression, String modelNumber, String ebDataset, Long modelId, String style) {
        List<Map<String, String>> memberListByExpression = getMemberListByExpression(expression);
        for (Map<String, String> map : memberListByExpression) {
            //向导式数据集不支持$CurS公式
            if (DatasetSpecialVarHelper.isEqualsCursVar(map.get("memberNumber")) && DatasetStyleEnum.GUIDE.getType().equals(style)) {
                throw new KDBizException(ResManager.loadKDString("向导式数据集不支持维度范围$Curs，请检查公式。", "DatasetSingleNewPlugin_63", "epm-far-business"));
            }
            if (DatasetSpecialVarHelper.isEqualsCurVar(map.get("memberNumber")) || DatasetSpecialVarHelper.isEqualsCursVar(map.get("memberNumber"))){
                String memberNumber = DimDefaultValueHelper.getDefaultValue(map.get("dimNumber"), modelId, DisModelTypeEnum.EB, ebDataset).getDefaultValue();
                map.put("memberNumber",memberNumber);
            }
        }
        EbServiceHelper.batchGetMembers(modelNumber, ebDataset, memberListByExpression);
    }

    /**
     * Turns "E.{A;B.<r>}", where <r> is a RangeEnum number, into two maps: {dimNumber E,
     * memberNumber A} and {dimNumber E, memberNumber B, range = that enum's value}. Dimension and
     * member are split at the first '.'.
     */
    public static List<Map<String, String>> getMemberListByExpression(String expression) {
        String[] dims = expression.split(",");
        List<Map<String, String>> list = Lists.newArrayList();
        for(String dim : dims){
            String[] dimMember = splitDimAndMemb(dim);
            String right = dimMember[1];
            // Braces are stripped only when the member text both starts with '{' and ends with
            // '}'.
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            String[] split = para.split(";");
            for (String s : split) {
                Map<String, String> map = Maps.newHashMap();
                map.put("dimNumber",dimMember[0]);
                if (s.contains(".")) {
                    String[] members = s.split("\\.");
                    // Only the text after the last '.' is tried as a range. If it is not a known
                    // range number, the whole text, including its dots, stays the member number.
                    RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(members[members.length - 1]);
                    if (Objects.nonNull(rangeByNumber)){
                        // Stores the enum's value, not its number string as buildMemberMap does.
                        map.put("range", String.valueOf(rangeByNumber.getValue()));
                        String replace = s.substring(0, s.lastIndexOf("."));
                        map.put("memberNumber", replace);
                    }else {
                        map.put("memberNumber", s);
                    }
                }else {
                    map.put("memberNumber", s);
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Of the service result, only the short-number-to-dimension map is used here; it decides which
     * dimension names are accepted.
     */
    public static void checkValidDims(String expression,String modelsourcetype,String datasrctype,Long modelId, boolean isShowTips, String style){
        Tuple<Long, String, Map<String, String>> result = new DatasetDimService().getShortNumbers(modelsourcetype, datasrctype, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        //判断是否有多余的无效数据
        checkValidDims(expression,isShowTips, shortNumber2Num, style);
    }

    /**
     * Matches $name$ tokens made of letters, digits, '_' and '-', with '$' on both ends. A token
     * such as "$Cur" has no closing '$' and is not treated as a variable.
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");


    /**
     * Defaults: unknown variables are errors, and caller values do not add new variables.
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams, Long chapterId){
        return getReplacedVar(formula, fidmmodelId, varParams, true, false, chapterId);
    }

    /**
     *  获取替换完变量后的公式
     * @param formula 公式
     * @param fidmmodelId  模型id
     * @param addToVars 如果varparams有的参数dsvars没有你要不要加进去
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams, boolean isCheckVar,  boolean addToVars, Long chapterId) {
        // An empty formula or an invalid model id returns the input unchanged, with no
        // substitution and no variable check.
        if(StringUtils.isEmpty(formula) || !LongUtil.isvalidLong(fidmmodelId)){
            return formula;
        }
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");

        // Starts from the variables defined for the model and chapter. A caller value overrides an
        // existing key, and is added as a new key only when addToVars is true.
        Map<String, Object> dsVars = new DatasetMemberHelper().queryDatasetsVariable(fidmmodelId, chapterId);
        if (Objects.nonNull(varParams)) {
            for (Map.Entry<String, Object> entry : varParams.entrySet()) {
                //变量里面有
                if(addToVars || dsVars.containsKey(entry.getKey()))
                dsVars.put(entry.getKey(), entry.getValue());
            }
        }
        //  公式中的变量
        Matcher m = VARIABLE_REGEX.matcher(formula);
        String originFormula = formula;
        String replacedFormula = originFormula;
        // The matcher scans the original formula, while replacements build up in a separate copy.
        // Because String.replace swaps every occurrence, a repeated token is fully handled on its
        // first match. Example: "E.$org$,P.$per$" with org=A and per=M1 gives "E.A,P.M1".
        while (m.find()) {
            //带$符号的原编码
            String originNumber = formula.substring(m.start(), m.end());
            //带$符号的替换将要替换的原字符
            String replacedString = originNumber;
            //不带$符号的编码
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            if(isCheckVar){
                // When checking, an unknown variable is an error. Otherwise the token is left in
                // the text unchanged.
                if (!dsVars.containsKey(varNumber)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的变量 %s，请确认该变量存在 。", "DatasetSingleNewPlugin_31", "epm-far-business"), replacedString));
                }
                // The replacement text is the variable value's toString().
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
            }else {
                if (dsVars.containsKey(varNumber)) {
                    replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
                }
            }
        }

        return replacedFormula;
    }

    /**
     * Each segment's dimension must be a key of shortNumber2Num. After braces are stripped, every
     * ';' member is classified: exact $Cur is skipped, and $Curs is refused for guide style. Other
     * members containing $cur must pass validCur and belong to FY or P. Plain members of E, C and
     * BP are gathered for the optional DC/PC tip check.
     */
    public static void checkValidDims(String expression,boolean isShowTips, Map<String, String> shortNumber2Num, String style){
        //首先匹配长公式
        String [] expressions = expression.split(",");
        List<String> entitys = new ArrayList<>(8);
        List<String> currencys = new ArrayList<>(8);
        List<String> processs = new ArrayList<>(8);
        for(String exp : expressions){
            String[] values = splitDimAndMemb(exp);
            //判断是否有这个维度
            if (!shortNumber2Num.containsKey(values[0])) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度 %s，请确认该维度在体系中 。", "DatasetSingleNewPlugin_30", "epm-far-business"), values[0]));
            }
            //去掉{}，如:product0.{666;777}
            if(values[1].startsWith("{") && values[1].endsWith("}")) {
                values[1] = values[1].substring(1, values[1].length()-1);
            }
            String[] memSplitArr = values[1].split(";");
            for (String memItem : memSplitArr) {
                // The exact current-member variable needs no further check and is not collected.
                if(DatasetSpecialVarHelper.isEqualsCurVar(memItem)){
                    continue;
                }
                if(DatasetSpecialVarHelper.isEqualsCursVar(memItem)){
                    //向导式数据集不支持$Curs值
                    if (DatasetStyleEnum.GUIDE.getType().equals(style)) {
                        throw new KDBizException(ResManager.loadKDString("向导式数据集不支持维度范围$Curs，请检查公式。", "DatasetSingleNewPlugin_63", "epm-far-business"));
                    }
                }else if(DatasetSpecialVarHelper.isContainCurVar(memItem)){
                    if(!DmPeriodAndFyUtil.validCur(memItem)){
                        throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的成员 %s，请确认$cur格式。", "DatasetSingleNewPlugin_47", "epm-far-business"), values[1]));
                    }
                    // Offset forms of the current variable are accepted only on the dimensions
                    // named exactly "FY" or "P".
                    if(!Objects.equals(values[0], "FY")&&!Objects.equals(values[0], "P")){
                        throw new KDBizException(String.format(ResManager.loadKDString("“%s”中$cur偏移公式仅支持财年期间。", "DatasetExpressionHelper_2", "epm-far-business"), values[1]));
                    }
                    if("E".equalsIgnoreCase(values[0])){
                        entitys.add(memItem);
                    } else if ("C".equalsIgnoreCase(values[0])) {
                        currencys.add(memItem);
                    }else if ("BP".equalsIgnoreCase(values[0])) {
                        processs.add(memItem);
                    }
                }else {
                    // Dimension names are compared case-insensitively here, so "e" and "E" both
                    // collect entity members.
                    if("E".equalsIgnoreCase(values[0])){
                        entitys.add(memItem);
                    } else if ("C".equalsIgnoreCase(values[0])) {
                        currencys.add(memItem);
                    }else if ("BP".equalsIgnoreCase(values[0])) {
                        processs.add(memItem);
                    }
                }
            }
        }
        // The tip check runs only on request. Every entry point shown here sets showTips to false.
        if(isShowTips){
            checkDcParentChildPattern(entitys, currencys, processs);
        }
    }

    /**
     * Catches a ',' inside braces that the per-segment checks let through, for example when the
     * part after the comma itself contains a '.'. Empty brace groups are ignored.
     */
    public static void checkMultiMumber(String expression) {
        List<String> multiMumberList = findMultiMumber(expression);
        if (multiMumberList == null || multiMumberList.isEmpty()) {
            return;
        }
        for (String multiMumber : multiMumberList) {
            if (multiMumber == null || multiMumber.isEmpty()) {
                continue;
            }
            if (multiMumber.contains(",")) {
                throw new KDBizException(ResManager.loadKDString("非法字符“,”，您想要使用的是“;”。", "DatasetSingleNewPlugin_36", "epm-far-business"));
            }
        }
    }

    /**
     * Does nothing unless currency members include DC or PC. DC with no process member gives one
     * tip. Otherwise, with entity members lacking '_' such as ["ORG1"], the tip is raised for PC,
     * or for DC whose processes include a preset one such as "EJE" or $All. Tips use the error
     * code "tips".
     */
    public static void checkDcParentChildPattern(List<String> entitys, List<String> currencys, List<String> processs) {
        if (!currencys.contains("DC")&&!currencys.contains("PC")) {
            return;
        }
        if (currencys.contains("DC") && processs.size() == 0) {
            String errInfo=ResManager.loadKDString("当前公式中过程维度缺失默认查询所有明细过程数据；但是公式中币种DC和某些过程组合需要组织父_子格式编码，请检查确认,如果不影响请忽略。", "DatasetSingleNewPlugin_51", "epm-far-business");
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }
        Boolean flag = entitys.stream().anyMatch(s -> !s.contains(ORG_RELA_SIGN));
        // '&&' binds tighter than '||', so the condition reads PC or (DC and a qualifying
        // process). An empty entity list never triggers this tip.
        if (flag && (currencys.contains("PC") || currencys.contains("DC") && (processs.size() == 0 || processs.stream().anyMatch(s -> presetProcess.contains(s) || DatasetSpecialVarHelper.isEqualsAllVar(s))))) {
            String errInfo=ResManager.loadKDString("当币种存在DC且过程为非ERpt及其子成员或者币种存在PC时需要父_子格式,否则会取不到该组织的DC币种数据，如果不影响请忽略。", "DatasetSingleNewPlugin_50", "epm-far-business");
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }


    }

    /**
     * Each ';' member that contains '.' must be exactly member.range with a known range number.
     * "A.B.<r>" has three parts, and "A." splits to a single part because the trailing empty
     * string is dropped, so both fail the format check.
     */
    public static void checkValidRange(String multiMumber) {
        String[] split = multiMumber.split(";");
        for (String s : split) {
            if (s.contains(".")) {
                String[] memberAndRange = s.split("\\.");
                if (memberAndRange.length != 2) {
                    throw new KDBizException(ResManager.loadKDString("数据集定义格式有误。", "DatasetSingleNewPlugin_45", "epm-far-business"));
                }
                if (!RANGE_NUMBER_SET.contains(memberAndRange[1])) {
                    throw new KDBizException(ResManager.loadKDString("请录入正确的范围。", "DatasetSingleNewPlugin_46", "epm-far-business"));
                }
            }
        }
    }

    /**
     * 获取多成员公式
     */
    public static List<String> findMultiMumber(String expression) {
        // Returns the text inside each brace pair with the braces removed; "{}" contributes an
        // empty string.
        Matcher matcher = EXPRESSION_CHECK_MULTI_MUMBER_REGEX.matcher(expression);
        List<String> list = new ArrayList<String>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * 获取替换完变量的数据集中的维度字段
     */
    public static List<String> getExpressionDimList(String originExp, Long modelId, Long chapterId) {
        // Substitutes variables without requiring them to exist, so unknown tokens stay in place.
        // Segments without '.' contribute no dimension.
        String exp = getReplacedVar(originExp, modelId, null, false, false, chapterId);
        String[] array = exp.split(",");
        if (array != null && array.length > 0) {
            List<String> list = new ArrayList<>(8);
            for (String ele : array) {
                if(ele.contains(".")){
                    String[] pairs = splitDimAndMemb(ele);
                    list.add(pairs[0]);
                }
            }
            return list;
        }else {
            return new ArrayList<String>(8);
        }
    }

    /**
     * 数据集公式校验 判断表达式中是否存在重复的维度
     */
    public static void checkDimRepeatExpression(String expression,String varNumber){
        // Each trimmed segment's text before its first '.' is a dimension, and its second
        // occurrence throws. For "E.A,C.DC,E.B" the error names "E.B", or "var(E.B)" when
        // varNumber is given. Segments without '.' are ignored, and matching is case-sensitive.
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        String[] dims = expression.split(",");
        Set<String> dimSet = Sets.newHashSetWithExpectedSize(dims.length);
        for (String dim : dims) {
            int first = dim.trim().indexOf(DIM_MEMB_SEPARATOR);
            if (first != -1) {
                String dimStr = dim.trim().substring(0, first);
                if(!dimSet.add(dimStr)){
                    String varValue = StringUtils.isEmpty(varNumber) ? (dim) : (varNumber + "(" + dim + ")");
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”与维度变量重复，请修改数据集设置。", "DataSetTurnFormulaUtil_5", "epm-far-business"),varValue));
                }
            }
        }
    }

    /**
     * 拆分维度和成员
     */
    public static String[] splitDimAndMemb(String param) {
        // Splits at the first '.' only, so "P.M1.<r>" gives ["P", "M1.<r>"]; text without any '.'
        // is an error.
        param = param.trim();
        int first = param.indexOf(DIM_MEMB_SEPARATOR);
        if (first == -1) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到 %s 维度成员。", "DatasetExpressionHelper_3", "epm-far-business"), param));
        }
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        return new String[] {dim, member};
    }

    /**
     * Empty input gives a new empty list; otherwise each comma-separated piece becomes one element
     * of a mutable list.
     */
    public static List<String> stringToList(String data){
        List<String> list = new ArrayList<>(2);
        if (kd.bos.util.StringUtils.isEmpty(data)){
            return list;
        }
        return Lists.newArrayList(data.split(","));
    }

    /**
     * Fills one member's display map. Range and range name start blank. A member containing '$'
     * must be $Curs-, $Cur- or $All-based; its first four characters become the number and the
     * rest the range. Other members are looked up in the BCM dimension to get their name and
     * range.
     */
    public static void buildMemberMap(String shortNumber, String member, Map<java.lang.String,String> map, String modelNum, String dimNum, String purpose) {
        map.put("shortNumber",shortNumber);
        map.put("range","");
        map.put("rangename","");
        map.put("dimnumber", dimNum);
        if (member.contains("$")) {
            if(member.endsWith("$")){
                // A member ending in '$' is an unreplaced $name$ variable and cannot be shown.
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "epm-far-business"));
            }
            if (DatasetSpecialVarHelper.isStartWithCursVar(member)){
                map.put("name", ResManager.loadKDString("范围成员", "DataSetDimGuidePlugin_9", "epm-far-business"));
            } else if (DatasetSpecialVarHelper.isStartWithCurVar(member)) {
                map.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3", "epm-far-business"));
            } else if (DatasetSpecialVarHelper.isEqualsAllVar(member)) {
                map.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-business"));
            }else {
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "epm-far-business"));
            }
            // Members longer than four characters keep the first four as the number and the
            // remainder as both range and range name; shorter ones keep the whole text as the
            // number.
            if(member.length()>4) {
                map.put("number", member.substring(0, 4));
                map.put("range",member.substring(4));
                map.put("rangename",member.substring(4));
            }else {
                map.put("number", member);
            }
        } else {
            // If the text after the last '.' is a range number, the member code is everything
            // before it: "A.B.<r>" gives code "A.B" and range "<r>". If it is not a range, the
            // whole text is the code and no range is taken.
            String[] split3 = member.split("\\.");
            Boolean notRange = Boolean.TRUE;
            if(split3.length>1) {
                String firstInfo = member.substring(0, member.lastIndexOf("."));
                String lastInfo = member.substring(member.lastIndexOf(".") + 1);
                RangeEnum rangeEnum = RangeEnum.getRangeByNumber(lastInfo);
                if (rangeEnum == null) {
                    split3[0] = member;
                    notRange = Boolean.FALSE;
                } else if (split3.length > 2) {
                    //如果字符串可以用分隔符.拆分成两份，第一份：多个分隔符第二份：范围枚举值才取分隔符前面的作为成员编码；如果无法用.，则取整个字符串作为成员编码。
                    //如果结构是BP.OP.。那么最后那个点后面为空作为能成员本部
                    split3[0] = firstInfo;
                    split3[1] = lastInfo;
                }
            }
            // A trailing '.' always keeps the whole text as the member code, whatever the split
            // above decided.
            if (member.endsWith(".")) {
                split3[0] = member;
                notRange = Boolean.FALSE;
            }
            map.put("number", split3[0]);
            try {
                BCMMemberTreeNode findMember = BCMMemberReader.findMemberByNumber(modelNum, dimNum,
                        split3[0]);
                // Throwing here lands in the catch below, so an unknown member does not propagate.
                // It falls back to showing its code as the name.
                if(findMember==null|| BCMMemberTreeNode.NotFoundTreeNode.equals(findMember)){
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-business"));
                }
                String memberName = findMember.getName();
                map.put("name", memberName);
                // For dimension analysis the map also gets the entity number, id and sequence. The
                // number is replaced by the stored member number, and the label becomes "number
                // name".
                if (ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose)) {
                    String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
                    map.put("dimension", entityNumber);
                    map.put("id", String.valueOf(findMember.getId()));
                    map.put("dseq", String.valueOf(findMember.getdSeq()));
                    String memeberNumber = findMember.getNumber();
                    map.put("number", memeberNumber);
                    map.put("label", memeberNumber + " " + memberName);
                }
                if (split3.length > 1 && notRange) {
                    String range = split3[1];
                    RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
                    map.put("rangename", rangeEnum.getName());
                    // A VALUE_10 range sets only the range name and leaves range blank.
                    if(!Objects.equals(RangeEnum.VALUE_10, rangeEnum)){
                        map.put("range", rangeEnum.getNumber());
                    }
                }else {
                    // Without a range, dimension analysis records VALUE_10 as both range and name;
                    // other purposes set only the name and keep range "".
                    if(ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose)) {
                        map.put("range", RangeEnum.VALUE_10.getNumber());
                        map.put("rangename", RangeEnum.VALUE_10.getName());
                    }else {
                        map.put("rangename", RangeEnum.VALUE_10.getName());
                    }
                }

            } catch (Exception ex) {
                // Any failure, including an unknown member, falls back to the code as the name
                // with the default range name. Fields set before the failure stay in the map.
                map.put("name", split3[0]);
                map.put("rangename",RangeEnum.VALUE_10.getName());
            }
        }
    }

    /**
     * Callers pass one of these constants' names as buildMemberMap's purpose string.
     */
    public enum ExpressoinPurpose{
        DIMANALYSIS,DATASETFORMULA;
    }
}
