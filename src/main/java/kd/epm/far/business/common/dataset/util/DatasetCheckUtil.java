/*
 * Validates a dataset definition held in a DatasetDto and throws a KDBizException with a localized
 * message at the first rule it breaks, so the checks' order decides which error the user sees.
 * valid checks required fields, measure and length limits, and column-dimension members, then has
 * DatasetExpressionHelper check the dimension expression. It then collects the dimension numbers
 * of the variable-replaced formula and checks the group-by and order-by fields against them. The
 * extension-model helpers merge a fixed set of built-in dimensions with those configured for an
 * extension model, and valid uses that merged set when an extension model is in use.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.dataset.dto.DatasetCheckExpParam;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;

public class DatasetCheckUtil {

    /**
     * Without an extension model, valid accepts only this exact, case-sensitive measure value.
     */
    private static final String MONEY = "FMONEY";

    /**
     * Short numbers of the seven built-in dimensions that every extension model is treated as
     * containing; getBaseExtendsDims hands out copies so callers never mutate this shared static
     * set.
     */
    private static final Set<String> extendsDims;

    static {
        extendsDims = Sets.newHashSet(DimTypesEnum.SCENARIO.getShortNumber(),
                DimTypesEnum.YEAR.getShortNumber(),
                DimTypesEnum.PERIOD.getShortNumber(),
                DimTypesEnum.ENTITY.getShortNumber(),
                DimTypesEnum.CURRENCY.getShortNumber(),
                DimTypesEnum.PROCESS.getShortNumber(),
                DimTypesEnum.AUDITTRIAL.getShortNumber()
        );
    }

    /**
     * Throws the given message when the string is null, empty or whitespace only.
     */
    private static void checkNotBlank(String str, String errorMsg) {
        if (StringUtils.isBlank(str)) {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Runs every rule in sequence and stops at the first failure, so nothing later is checked once
     * a rule throws; isShowExtends switches between the extension-model rules and the plain FMONEY
     * measure rule.
     */
    public static void valid(DatasetDto dto, boolean isShowExtends) {
        String expression = dto.getExpression();
        String type = dto.getType();
        //数据集类型
        checkNotBlank(dto.getType(), ResManager.loadKDString("“数据集类型”不能为空。", "DatasetSingleNewPlugin_4",
                "epm-far-business", new Object[0]));
        //数据集编码
        checkNotBlank(dto.getNumber(), ResManager.loadKDString("“数据集编码”不能为空。", "DatasetSingleNewPlugin_5",
                "epm-far-business", new Object[0]));
        //数据集名称
        if (dto.getName() == null || StringUtils.isBlank(dto.getName())) {
            throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6",
                    "epm-far-business", new Object[0]));
        }
        //数据来源
        checkNotBlank(dto.getDataSrcType(), ResManager.loadKDString("“数据来源”不能为空。",
                "DatasetSingleNewPlugin_7", "epm-far-business", new Object[0]));
        //取数来源
        if (dto.getDataSrcId() == null || dto.getDataSrcId() == 0) {
            throw new KDBizException(ResManager.loadKDString("“取数来源”不能为空。", "DatasetSingleNewPlugin_8",
                    "epm-far-business", new Object[0]));
        }
        // Metadata-type sources need only the basic fields above, so expression, measure and
        // group/order checks are all skipped for them.
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())) {
            return;
        }
        //维度组合
        checkNotBlank(expression, ResManager.loadKDString("“维度组合”不能为空。", "DatasetSingleNewPlugin_9",
                "epm-far-business", new Object[0]));
        //缺省值
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(type)) {
            checkNotBlank(dto.getDefValue(), ResManager.loadKDString("“缺省值”不能为空。",
                    "DatasetSingleNewPlugin_10", "epm-far-business", new Object[0]));
        }
        //多行数据集“缺省值”不可填写
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type) && StringUtils.isNotBlank(dto.getDefValue())) {
            throw new KDBizException(ResManager.loadKDString("多行数据集不可填写“缺省值”。", "DatasetSingleNewPlugin_12",
                    "epm-far-business", new Object[0]));
        }
        //前几数据
        if (dto.getTop() != null && dto.getTop() < 0) {
            throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。",
                    "DatasetSingleNewPlugin_17", "epm-far-business", new Object[0]));
        }
        //度量值
        checkNotBlank(dto.getValue(), ResManager.loadKDString("“度量值”不能为空。", "DatasetSingleNewPlugin_27",
                "epm-far-business", new Object[0]));
        //拓展模型非空判断
        if (isShowExtends && (dto.getExtendsModelId() == null || dto.getExtendsModelId() == 0)) {
            throw new KDBizException(ResManager.loadKDString("请选择“拓展模型”。", "DatasetSingleNewPlugin_19",
                    "epm-far-business", new Object[0]));
        }
        // With no extension model, the measure must be exactly FMONEY; for example "FMONEY,FQTY"
        // is rejected here.
        if (!isShowExtends && !MONEY.equals(dto.getValue())) {
            throw new KDBizException(ResManager.loadKDString("“度量值”必须是FMONEY。", "DatasetSingleNewPlugin_28",
                    "epm-far-business", new Object[0]));
        }
        // For type "1" a single measure is allowed, so any comma in the value fails.
        if ("1".equals(type) && dto.getValue().contains(",")) {
            throw new KDBizException(ResManager.loadKDString("“度量值”只能有一个值。", "DatasetSingleNewPlugin_29",
                    "epm-far-business", new Object[0]));
        }
        //表达式长度
        if (expression.length() > 2000) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”长度不能超过2000。", "DatasetSingleNewPlugin_20",
                    "epm-far-business", new Object[0]));
        }
        if (dto.getValue().length() > 1000) {
            throw new KDBizException(ResManager.loadKDString("“度量值”长度不能超过1000。", "DatasetSingleNewPlugin_21",
                    "epm-far-business", new Object[0]));
        }
        if (dto.getGroupBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“分组字段”长度不能超过100。", "DatasetSingleNewPlugin_22",
                    "epm-far-business", new Object[0]));
        }
        if (dto.getOrderBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“排序字段”长度不能超过100。", "DatasetSingleNewPlugin_23",
                    "epm-far-business", new Object[0]));
        }
        // 预算模型须选择预算数据集
        if (Objects.equals(DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()), DisModelTypeEnum.EB)
                && StringUtils.isBlank(dto.getEbDataset())) {
            throw new KDBizException(ResManager.loadKDString("请选择预算数据集。", "DatasetSingleEditPlugin_8",
                    "epm-far-business", new Object[0]));
        }
        // The model strategy is built from the explicit model id when one is set, otherwise from
        // the data source id and its derived model type; only its dimension entity is used, as the
        // model source type for the expression check.
        ModelStrategyEx modelStrategyEx = null;
        if (Objects.nonNull(dto.getDiscmodelId())) {
            modelStrategyEx = new ModelStrategyEx(dto.getDiscmodelId());
        } else {
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            modelStrategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType());

        }
        String modelsourcetype = modelStrategyEx.getDim().getDimEntity();

        // 列维成员校验
        if (StringUtils.isNotBlank(dto.getDimNum())) {
            if (StringUtils.isBlank(dto.getMemberNum())) {
                throw new KDBizException(ResManager.loadKDString("请选择列维成员。", "DatasetSingleEditPlugin_7",
                        "epm-far-business", new Object[0]));
            }
            // Strips quotes and brackets before splitting, so a stored list such as ["A","B"]
            // becomes the two numbers A and B.
            String[] split = dto.getMemberNum().replaceAll("[\"\\[\\]]", "").split(",");
            if (split.length > 5) {
                throw new KDBizException(ResManager.loadKDString("列维成员最多选择5个。", "DatasetSingleEditPlugin_6",
                        "epm-far-business", new Object[0]));
            }
            String dimNumber = dto.getDimNum();
            for (String memberNum : split) {
                // Each selected member is looked up under the column dimension; the returned value
                // is not used.
                modelStrategyEx.getDimMember().findMemberByNumber(dimNumber, memberNum);
            }
        }
        // 如果列维字段为空 但是列维成员不为空
        if (StringUtils.isBlank(dto.getDimNum()) && StringUtils.isNotBlank(dto.getMemberNum())) {
            throw new KDBizException(ResManager.loadKDString("请填写列维字段。", "DatasetSingleNewPlugin_62",
                    "epm-far-business", new Object[0]));
        }
        // The parameters gathered here feed checkExpression, and later getReplacedVar reads the
        // expression and model id back from the same object.
        String modelNumber = DatasetExpressionHelper.getDatasetSrcModelNumber(dto.getDataSrcType(), dto.getDataSrcId());
        DatasetCheckExpParam param = new DatasetCheckExpParam();
        param
                .setExpression(expression)
                .setModelSourceType(modelsourcetype)
                .setModelId(dto.getDiscmodelId())
                .setDataSrcType(dto.getDataSrcType())
                .setDataSrcId(dto.getDataSrcId())
                .setShowTips(true)
                .setModelNumber(modelNumber)
                .setEbDataset(dto.getEbDataset())
                .setChapterId(dto.getChapterId())
                .setStyle(dto.getStyle());

        DatasetExpressionHelper.checkExpression(param);
        //判断是否存在重复定义公式
        DatasetExpressionHelper.checkDimRepeatExpression(expression, null);
        //使用拓展模型时
        if (isShowExtends) {
            //校验所有维度都在拓展模型里
            List<String> dims = DatasetExpressionHelper.getExpressionDimList(expression, dto.getDiscmodelId(), dto.getChapterId());
            Set<String> extendsDims = getExtendsDims(dto.getExtendsModelId());
            // Every dimension used in the expression must be either a built-in dimension or one
            // configured on the chosen extension model.
            if (!extendsDims.containsAll(dims)) {
                throw new KDBizException(ResManager.loadKDString("数据集公式中存在非当前拓展维模型的维度。", "DatasetSingleEditPlugin_9",
                        "epm-far-business", new Object[0]));
            }
            DatasetUtil.getHasAllDim(expression, true);
        }
        // Variables are substituted first so the dimension numbers collected below come from
        // concrete members.
        String formula = DatasetExpressionHelper.getReplacedVar(param.getExpression(), param.getModelId(), param.getVarParams(),
                dto.getChapterId());
        String[] array = formula.split(",");

        // String.split drops trailing empty strings, so a formula made only of commas yields an
        // empty array and the field checks are skipped.
        if (array.length == 0) {
            return;
        }
        List<String> lists = Lists.newArrayListWithExpectedSize(array.length);
        // Only items containing a dot are treated as dimension.member pairs, and just the
        // dimension part is kept; for example "Entity.E01,Account.A1" gives [Entity, Account].
        for (String ele : array) {
            if (ele.contains(".")) {
                String[] pairs = DatasetExpressionHelper.splitDimAndMemb(ele);
                lists.add(pairs[0]);
            }
        }
        // The same list is passed to both checkExist calls, and checkExist appends to it, so the
        // order-by check sees what the group-by check added.
        checkExist(lists, dto.getGroupBy(), "group", dto.getValue());
        checkExistGroup(dto);
        checkExist(lists, dto.getOrderBy(), "order", dto.getValue());
    }

    /**
     * Returns a new mutable set: a copy of the built-in dimensions plus the extension model's own
     * dimensions.
     */
    public static Set<String> getExtendsDims(Long extendId) {
        Set<String> returnSet = getBaseExtendsDims();
        returnSet.addAll(getOtherExtendsDims(extendId));
        return returnSet;
    }

    /**
     * 内置模型的维度
     */
    public static Set<String> getBaseExtendsDims() {
        // A fresh copy, so getExtendsDims can addAll into it without altering the static set.
        return Sets.newHashSet(extendsDims);
    }

    public static Set<String> getOtherExtendsDims(Long extendId) {
        // Loads the dimension rows configured for the extension model, ordered by sequence.
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim",
                "id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", extendId)},
                "sequence");
        if (Objects.isNull(extmodeldim)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<String> returnSet = Sets.newHashSetWithExpectedSize(extmodeldim.length);
        for (DynamicObject dim : extmodeldim) {
            // Each row's dimension id is resolved to its dimension record, and that record's short
            // number is collected; ids with no record are skipped.
            long dimId = dim.getLong("dimension.id");
            DynamicObject dimDy = BCMMemberReader.getDimensionDynById(dimId);
            if (Objects.nonNull(dimDy)) {
                returnSet.add(dimDy.getString("shortnumber"));
            }
        }
        return returnSet;
    }


    /**
     * 检查排序字段是否在分组字段或度量值中
     */

    private static void checkExistGroup(DatasetDto dto) {

        String groupBy = dto.getGroupBy();
        String orderBy = dto.getOrderBy();
        String value = dto.getValue();
        // The rule applies only when both group-by and order-by are filled in.
        if (StringUtils.isBlank(groupBy) || StringUtils.isBlank(orderBy)) {
            return;
        }
        String[] groupbys = groupBy.split(",");
        String[] orderBys = orderBy.split(",");
        String[] valueArray = value.split(",");
        Set<String> collect = Arrays.stream(groupbys).collect(Collectors.toSet());
        Set<String> valueCollect = Arrays.stream(valueArray).collect(Collectors.toSet());
        // Each order field must appear in the measure list or the group-by list; empty entries and
        // lowercase "fmoney" are exempt. For example groupBy "Entity", orderBy "Account", value
        // "FMONEY" throws for Account.
        for (String g : orderBys) {
            if (StringUtils.isEmpty(g) || "fmoney".equals(g)) {
                continue;
            }
            if (valueCollect.size() <= 0 || !valueCollect.contains(g)) {
                if (!collect.contains(g)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("排序字段%1$s 不在分组字段%2$s中 。",
                                    "DatasetSingleNewPlugin_43", "epm-far-business", new Object[0]), g, groupBy));
                }
            }
        }
    }

    /**
     * 检查分组字段和排序字段是否存在重复  以及检查分组字段和排序字段是否存在于度量值和维度组合中
     */

    private static void checkExist(List<String> lists, String expression, String source, String value) {
        // A blank group-by or order-by has nothing to check.
        if (StringUtils.isBlank(expression)) {
            return;
        }
        // Tracks fields already accepted in this one expression, so a repeat such as
        // "Entity,Entity" throws on the second Entity.
        Set<String> set = Sets.newHashSetWithExpectedSize(lists.size());
        String[] expressions = expression.split(",");
        for (String s : expressions) {
            // Empty pieces from doubled commas, e.g. "a,,b", are ignored.
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (set.contains(s)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复。",
                                        "DatasetSingleNewPlugin_58", "epm-far-business", new Object[0]),
                                expression, s));
            }
            // Appending "SE" before the membership test means a field named SE is always accepted;
            // the shared list gains one entry per checked field.
            lists.add("SE");
            // A field that names a dimension of the formula is accepted for both group-by and
            // order-by.
            if (lists.contains(s)) {
                set.add(s);
                continue;
            }
            // Group-by fields must be formula dimensions; only order-by may fall through to the
            // measure check below.
            if (!"order".equals(source)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("无法识别“分组字段/排序字段”%1$s，请确认该维度在维度组合中。",
                                        "DatasetSingleNewPlugin_59", "epm-far-business", new Object[0]),
                                expression, s));
            }
            String[] valueArray = value.split(",");
            Set<String> valueCollect = Arrays.stream(valueArray).collect(Collectors.toSet());

            // An order field may also be lowercase "fmoney" or one of the comma-separated
            // measures; for example orderBy "FQTY" with value "FMONEY,FQTY" is accepted.
            if ("fmoney".equals(s) || (valueCollect.size() > 0 && valueCollect.contains(s))) {
                //支持度量值
                set.add(s);
            } else {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("无法识别“分组字段/排序字段”%1$s，请确认该维度在维度组合中。",
                                        "DatasetSingleNewPlugin_59", "epm-far-business", new Object[0]),
                                expression, s));
            }
        }
    }
}
