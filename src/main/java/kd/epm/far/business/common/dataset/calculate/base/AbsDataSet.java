/*
 * Base for dataset calculation. The constructor loads the dataset record, gets a calculation
 * strategy from CalculateStrategy, takes the formula map from it, and scans every formula for
 * $name$ variables and for dimensions that use $cur or $all members. Variable names collect in
 * varParams with null values until dbHandler or extractDBHandler fills them from the model's
 * variable records, and checkParam rejects any that are still null. getResult hands varParams and
 * dimMembers to the strategy, so variables reach it with values only after that filling step.
 */
package kd.epm.far.business.common.dataset.calculate.base;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.dataset.calculate.cal.MetadataCalculate;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 *
 * 数据集计算
 *
 *
 */
public abstract class AbsDataSet {


    /**
     * A new global id per instance, given to the strategy so that it can identify this calculation
     * run.
     */
    private Long calcId;


    protected Long datasetId;


    protected DynamicObject ds;


    /**
     * Variable numbers found in the formulas, mapped to their resolved values; null until
     * resolved.
     */
    protected Map<String, Object> varParams = Maps.newHashMapWithExpectedSize(16);


    /**
     * Short numbers of dimensions that use $cur, each mapped to null here; the strategy receives
     * this map in getResult.
     */
    protected Map<String, Set<String>> dimMembers = Maps.newHashMapWithExpectedSize(16);


    /**
     * Short numbers, upper-cased, of dimensions that use $all; it is given to the strategy during
     * construction.
     */
    protected Set<String> hasAllDim = Sets.newHashSetWithExpectedSize(16);


    /**
     * key:数据集公式id
     * value:公式
     */
    protected Map<Long, String> formulaMap;


    protected  Long chapterId;


    protected boolean fromPreview;


    protected IDataSetCalculate calculate;  //策略接口

    //提取公式中的变量
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");


    /**
     * Loads the dataset and prepares the parameter maps; it throws when the id is not a valid
     * long.
     */
    protected AbsDataSet(Long datasetId,boolean fromPreview){
        this.calcId = GlobalIdUtil.genGlobalLongId();
        this.fromPreview = fromPreview;
        this.datasetId = datasetId;
        if (!LongUtil.isvalidLong(datasetId)) {
            throw new KDBizException(ResManager.loadKDString("数据集已不存在。", "DatasetServiceHelper_6", "epm-far-business", new Object[0]));
        }
        this.ds = DatasetDataReader.getDataSet(datasetId);
        this.calculate = CalculateStrategy.getStrategy(calcId, this.ds,this.fromPreview);
        // Without a formula map, nothing is scanned and hasAllDim is never passed to the strategy.
        this.formulaMap = this.calculate.getOriException();
        if(Objects.nonNull(this.formulaMap)){
            this.paramsHandler();
            // Passed only after paramsHandler has filled it.
            this.calculate.setHasAllDim(hasAllDim);
        }

    }

    private void paramsHandler(){

        Boolean isISC = Boolean.FALSE;
        // Metadata strategies keep the case of dimension short numbers for $cur; the other
        // strategies get them upper-cased.
        if(MetadataCalculate.class.isAssignableFrom(this.calculate.getClass()))
            isISC = Boolean.TRUE;
        Boolean finalIsISC = isISC;
        formulaMap.values().forEach(v->{//提取变量参数
            extractVarParams(v,this.varParams);
            //提取动维模型维度成员
            if (DatasetSpecialVarHelper.isContain(v)) {
                // A formula holding special variables is treated as comma-separated dimension
                // expressions.
                for (String exp : v.split(",")) {
                    if (isDimContainKeyword(exp, "$cur")) {
                        // The short number is the text before the first dot, e.g. " entity.$cur"
                        // gives "ENTITY".
                        String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                        if (finalIsISC) {
                            shortNumber=exp.substring(0, exp.indexOf('.')).trim();
                        }
                        // The null member set is a placeholder; this class never fills it.
                        dimMembers.put(shortNumber, null);
                    }
                    if (isDimContainKeyword(exp, "$all")){
                        String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                        // $all dimensions are upper-cased whatever the strategy type.
                        hasAllDim.add(shortNumber);
                    }
                }
            }
        });
    }





    //提取公式变量
    public static void extractVarParams(String formula,Map<String, Object> varParams){
        // Each $...$ match is stored without its dollar signs, e.g. "$year$ + 1" adds "year";
        // repeated names collapse into one key.
        Matcher matcher = VARIABLE_REGEX.matcher(formula);
        while (matcher.find()) {
            String varNumber = formula.substring(matcher.start() + 1, matcher.end() - 1);
            varParams.put(varNumber,null); // 默认值为null
        }
    }


    private static boolean isDimContainKeyword(String expression, String keyword) {
        if (expression == null) {
            return false;
        }
        // An expression without a dot names no dimension member, so it cannot contain the keyword.
        if (expression.indexOf('.') < 0) {
            return false;
        }
        String[] dimStr = DatasetExpressionHelper.splitDimAndMemb(expression);
        String values = dimStr[1];
        // "Entity.{$cur;A}" yields the members "$cur" and "A", and a single match is enough.
        String para = values.startsWith("{") && values.endsWith("}") ? values.substring(1, values.length() - 1) : values;
        Collection<String> members = Arrays.asList(para.split(";"));
        if (members.stream().anyMatch(s -> DatasetSpecialVarHelper.isContain(s, keyword))) {
            return true;
        }
        return false;
    }


    /**
     * 设置变量
     * @param chapterId
     */
    protected void dbHandler(Long chapterId){
        // Resolves the variables against the disclosure model that the dataset belongs to.
        Long dmModelId = ds.getLong("discmodel.id");
        extractDBHandler(dmModelId,chapterId,varParams);
    }

    public static void extractDBHandler(Long dmModelId, Long chapterId, Map<String, Object> varParams){
        // Only variable records of this model whose number occurs among the formula variables are
        // read, sorted by scope.
        QFilter qFilter = new QFilter("model", "=", dmModelId).and("number", "in", varParams.keySet());
        DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_disc_variable","id,name,number,defaultvalue,valuetype,scope,chapterid,dimmembertype",
                new QFilter[]{qFilter}, "scope asc");

        for (DynamicObject dyn : dyns) {
            String valueType = dyn.getString("valuetype");
            // Scope "1" variables apply to every chapter; any other scope applies only to the
            // chapter whose id matches.
            if (Objects.equals("1", dyn.getString("scope"))) {
                // A later row with the same number overwrites an earlier one, so the scope order
                // decides which value stays.
                buildVarParam(dmModelId,dyn,valueType,varParams);
            }else {
                if(LongUtil.isvalidLong(chapterId) && Objects.equals(chapterId, dyn.getLong("chapterid"))){
                    buildVarParam(dmModelId,dyn,valueType,varParams);
                }
            }
        }
        // A formula variable that no record resolved stays null and makes this throw.
        checkParam(varParams);
    }


    private static void checkParam(Map<String, Object> params){
        if(CollectionUtils.isEmpty(params)) {
            return;
        }
        for (Map.Entry<String,Object> entry: params.entrySet()){
            if(Objects.isNull(entry.getValue())){
                throw new KDBizException(String.format(ResManager.loadKDString("当前组件变量值“%s”有误，请修改变量值。", "AnalysisServiceHelper_10", "epm-far-business", new Object[0]),entry.getKey()));
            }
        }
    }

    /**
     * 构建变量参数
     */
    private static void buildVarParam(Long dmModelId,DynamicObject dyn,String valueType,Map<String, Object> varParams){
        // valueType must be a numeric string, or parseInt throws.
        if (VariableTypeEnum.ENUM.getCode() == Integer.parseInt(valueType)) {
            DynamicObjectCollection enumCollection = QueryServiceHelper.query("fidm_disc_variable",
                    "entryentity.enum_number enumnum,entryentity.enum_name enumname,entryentity.isdefault isenumdefault",
                    new QFilter[]{new QFilter("id", "=", dyn.getLong("id"))});
            for (DynamicObject enumInfo : enumCollection) {
                // When several enum entries are marked default, the last one wins; with none, the
                // value stays null and checkParam rejects it.
                if (enumInfo.getBoolean("isenumdefault")) {
                    varParams.put(dyn.getString("number"), enumInfo.getString("enumnum"));
                }
            }
            return;
        }
        // Model dimensions are loaded only for non-enum types, because only the dimension case
        // uses them.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        if (VariableTypeEnum.DIM.getCode() == Integer.parseInt(valueType)) {
            String entity = dyn.getString("dimmembertype");
            String defaultValue = dyn.getString("defaultvalue");
            // The default value holds the member id within the dimension entity named by
            // dimmembertype.
            DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(entity, LongUtil.toLong(defaultValue));
            // A missing member or dimension leaves the variable unset, so checkParam fails unless
            // another record resolved it.
            if(Objects.isNull(member)){
                return;
            }
            DimensionInfo dim = DimensionUtils.getDimByEntity(allDims, entity);
            if(Objects.isNull(dim)){
                return;
            }
            String shortNumber = dim.getShortNumber();
            // Stored as "shortNumber.memberNumber", e.g. "EN.1001", the same dimension.member form
            // the formulas use.
            varParams.put(dyn.getString("number"), shortNumber + "." + member.getNumber());
            return;
        }
        // Any other type uses the raw default value text.
        varParams.put(dyn.getString("number"), dyn.getString("defaultvalue"));
    }






    /**
     * 获取数据
     * @return
     */
    public Object getResult() {
        return getResult(null);
    }

    /**
     * 按需填充属性获取数据
     */
    public Object getResult(Map<String,String> needFillProperty){
        return this.getResult(null,needFillProperty);
    }

    public Object getResult(AnalysisDataHandler dataHandler,Map<String,String> needFillProperty){
        Map<String,Object> returnData = new HashMap<>();
        // A dataset that was not loaded returns an empty map instead of calling the strategy.
        if(Objects.isNull(this.ds)){
            return  returnData;
        }
        return this.calculate.getResult(this.varParams,this.dimMembers,dataHandler,needFillProperty);
    }


    public Long getCalcId() {
        return calcId;
    }


    public Map<Long,String> getFormula(){
        return this.formulaMap;
    }

}
