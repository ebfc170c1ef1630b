/*
 * Builds column descriptors, expression strings and detail text for report datasets, and loads
 * dataset definitions into a DatasetDto. getColumnsByExpression is the main path: metadata and
 * voucher sources go to getColumnsByCustom, which reads columns from the data JSON, while other
 * sources derive columns from the dimension expression, the short-number map of DatasetDimService
 * and the data JSON. Each column is a map with number, id, name, type and col_type, and a rename
 * map loaded from the stored dataset replaces default names. getSingleDataSetDto fills a dto from
 * storage, then addDtoProperty and addManageVo add source-specific fields and join, calculated and
 * rename entries for the column builders to read. Some methods change the dto they receive, such
 * as its expression or manage vo, so later calls see those values.
 */
package kd.epm.far.business.common.dataset.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.dataset.calculate.input.AbstractInput;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.enums.FormulaExceptionEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DataTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers only; the two public sets are shared constants read by checkFilter and
 * addFmoney.
 */
public class DatasetUtil {
    //全局过滤定义筛选条件
    public static final Set<String> conditions = Sets.newHashSet(">" , "<" , ">=" , "<=");
    /**
     * Data-type index values that addFmoney treats as numeric: an extension field whose type is in
     * this set becomes a measure column (type ending in "M", col_type 2), any other becomes a text
     * column.
     */
    public static final Set<String> caltype = Sets.newHashSet(
            DataTypeEnum.DEFAULT.getOIndex() ,
            DataTypeEnum.CURRENCY.getOIndex() ,
            DataTypeEnum.UNCURRENCY.getOIndex() ,
            DataTypeEnum.PROPORTION.getOIndex()
    );

    //元数据源或凭证来源
    public static Boolean isMetadtaSrcType(DatasetDto dataSetDto) {
        // addDtoProperty sets the metadata id for ISC metadata sources and the voucher number for
        // voucher sources, so this is true when either of them was filled in.
        Long metadataId = dataSetDto.getMetadataId();
        return LongUtil.isvalidLong(metadataId)
                || StringUtils.isNotEmpty(dataSetDto.getVoucherNumber());
    }

    /**
     * Parses the data JSON and turns each visible column definition into a column map, keeping
     * JSON order. With no group-by every visible column is kept; with a group-by only columns
     * named in it or in the measure list survive, so measures are not lost by grouping.
     */
    private static void addMetadataDataSetProperty(String data, List<String> groupByList, StringBuilder basesb, List<String> valueList, List<Map<String, Object>> result, Map<String, String> nameMap) {
        if (kd.bos.util.StringUtils.isNotEmpty(data)) {
            DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            // Starts as an empty set so the contains check below works when the JSON has no
            // hidden-column list.
            Set<String> hideColmuns = Collections.emptySet();
            if (Objects.isNull(vo)) {
                return;
            }
            if (Objects.nonNull(vo.getHideColumns())) {
                hideColmuns = vo.getHideColumns();
            }
            if (Objects.nonNull(vo.getColumns())) {
                List<DatasetPropertyVo> list = vo.getColumns();
                for (DatasetPropertyVo datasetPropertyVo : list) {
                    String id = datasetPropertyVo.getId();
                    String number = datasetPropertyVo.getNumber();
                    if (hideColmuns.contains(number)) {
                        continue;
                    }
                    // Example: group-by ["A","B"], measures ["M"], JSON columns A, B, C, M gives
                    // A, B and M; C is dropped. An empty group-by list keeps all four.
                    if (groupByList.size() > 0) {
                        if (groupByList.contains(number) || valueList.contains(number)) {
                            setMetaColumnAndFmoney(datasetPropertyVo, basesb, valueList, id, number, result, nameMap);
                        }
                    } else {
                        setMetaColumnAndFmoney(datasetPropertyVo, basesb, valueList, id, number, result, nameMap);
                    }
                }
            }
        }
    }

    /**
     * Full column list: group-by, renames, transposed members, calculated and joined fields are
     * all applied.
     */
    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto) {
        return getColumnsByExpression(dto, false);
    }

    /**
     * When isOriColumn is true the group-by is ignored and renames, transposition, calculated and
     * joined columns are skipped, giving the raw columns of the source. Returns an empty list when
     * the source id is invalid or source type or expression is blank.
     */
    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto, boolean isOriColumn) {
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(16);
        //元数据源 凭证 获取方法区分开来
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dto.getDataSrcType())) {
            // Metadata and voucher sources have no dimension expression, so their columns come
            // only from the data JSON.
            return getColumnsByCustom(dto, isOriColumn);
        }

        List<Map<String, Object>> result = Lists.newArrayListWithCapacity(16);
        if (LongUtil.isvalidLong(dto.getDataSrcId())
                && !StringUtils.isBlank(dto.getDataSrcType())
                && !StringUtils.isBlank(dto.getExpression())) {
            //替换缺省环境值
            String ex = replaceExpressionVar(dto);
            // Both expression and tempExpression are overwritten with the substituted form, so the
            // caller's dto changes; buildDetails and getResultByPreview read tempExpression
            // afterwards.
            dto.setExpression(ex);
            dto.setTempExpression(ex);

            StringBuilder basesb = new StringBuilder();
            StringBuilder extsb = new StringBuilder();

            DatasetDimService fidmDimService = new DatasetDimService();

            //原表数据
            Tuple<Long, String, Map<String, String>> data = fidmDimService.getShortNumbers(dto.getDataSrcType(), dto.getDataSrcId(), "1", dto.getEbDataset());
            // Builds the type prefix: a valid p1 with p2 "epm_dimension" gives "LB", so dimension
            // columns get type "LBD"; an invalid p1 with another p2 gives "RC" and "RCD". extsb
            // takes only the first letter here and gets "E" in addFmoney.
            if (LongUtil.isvalidLong(data.p1)) {
                basesb.append("L");
                extsb.append("L");
            } else {
                basesb.append("R");
                extsb.append("R");
            }

            if ("epm_dimension".equals(data.p2)) {
                basesb.append("B");
            } else {
                basesb.append("C");
            }
            String expression = dto.getExpression();
            String groupBy = isOriColumn ? "" : dto.getGroupBy();
            Set<String> groupSet;
            //1、按照获取的模板维度构造查询字段。
            //分组有无，直接获取分组字段；如为空，取维度
            if (StringUtils.isNotEmpty(groupBy)) {
                // split trims each entry, so "ENT, ACC" yields {ENT, ACC}; only these keys can
                // become dimension columns.
                groupSet = Sets.newHashSet(split(groupBy));
            } else {
                // Without a group-by every dimension key of the source is a candidate, plus
                // SourceEntity when the dto flags a source org or the data JSON holds a
                // source-entity section.
                groupSet = Sets.newHashSet(data.p3.keySet());
                if (dto.isHasSourceOrg() || hasOrgDim(dto.getData())) {
                    //添加来源组织字段
                    groupSet.add("SourceEntity");
                }
            }
            //2、字段属性查询。
            DatasetDataVo vo = null;
            if (StringUtils.isNotBlank(dto.getData())) {
                // vo stays null when the data string is blank; addColumns, addPoperty and
                // addFmoney each check for null.
                vo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
                }, new Feature[0]);
            }
            if (!isOriColumn) {
                if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dto.getType())) {
                    // Renames are only loaded for multiple-row datasets; otherwise nameMap stays
                    // empty and default names are used.
                    buildEntryEntityVo(dto, nameMap);
                }
            }

            Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);
            // Column order in the result: expression dimensions, source org, dimension properties,
            // measures, then transposed members, calculated and joined fields.
            addColumns(vo, result, basesb, data, expression, groupSet, dimMap, nameMap);
            addSourceOrg(result, dto, groupSet, dimMap, nameMap);
            addPoperty(vo, result, data.p3, groupSet, nameMap);


            //3、添加度量字段 fmoney
            addFmoney(vo, dto, result, extsb, fidmDimService, nameMap);

            //4、添加转置字段
            if (!isOriColumn) {
                // Replaces the dimNum column with one measure column per listed member and removes
                // FMONEY; it runs after addFmoney so FMONEY is present to remove.
                addTransformRow(dto.getDimNum(), dto.getMemberNum(), dto.getDataSrcId(), result, nameMap, dto.getEbDataset());
                addCalculate(dto, result, nameMap);
                addJoin(dto, result, nameMap);
            }
            // For template sources with area "hasDim", grouped dimensions absent from the
            // expression are still added as "LCD" columns, skipping numbers already in the result
            // and hidden ones.
            if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dto.getDataSrcType())
                    && "hasDim".equals(dto.getArea())) {
                Map<String, String> p3 = data.p3;
                for (String column : groupSet) {
                    // A key missing from p3 maps to "" and splits into one part, so it is skipped
                    // rather than failing on split[1].
                    String[] split = p3.getOrDefault(column, "").split(";");
                    if (split.length < 2) {
                        continue;
                    }
                    Set<String> hideColumns = vo.getHideColumns();
                    String number = split[0];
                    if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(number)) {
                        continue;
                    }
                    String name = split[1];
                    if (result.stream().noneMatch(t -> number.equals(t.get("number")))) {
                        Map<String, Object> one = new LinkedHashMap(3);
                        one.put("number", number);
                        one.put("id", number);
                        one.put("name", name);
                        if(nameMap.containsKey(number)){
                            one.put("name",nameMap.get(number));
                        }
                        one.put("type", "LCD");
                        one.put("col_type", "1");
                        result.add(one);
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Fills nameMap from the stored rename entries, keyed by rename number, with the locale value
     * of the rename name. A null locale string stores a null name under the key. Does nothing for
     * a dto without a valid id.
     */
    private static void buildEntryEntityVo(DatasetDto dto, Map<String, String> nameMap) {
        if (!LongUtil.isvalidLong(dto.getId())) {
            return;
        }
        DynamicObject singleDS = DatasetDataReader.getSingleDS(dto.getId());
        DynamicObjectCollection renameEntity = singleDS.getDynamicObjectCollection("renameentity");
        if (CollectionUtils.isNotEmpty(renameEntity)) {
            for (DynamicObject dy : renameEntity) {
                ILocaleString localeString = dy.getLocaleString("renamename");
                String name = null;
                if (Objects.nonNull(localeString)) {
                    name = localeString.getLocaleValue();
                }
                nameMap.put(dy.getString("renamenumber"), name);
            }
        }
    }


    /**
     * Reads the rename name with getString, unlike buildEntryEntityVo, which takes its locale
     * value.
     */
    public static DatasetRenameVo getRenameVo(DynamicObject dy) {
        DatasetRenameVo renameVo = new DatasetRenameVo();
        renameVo.setNumber(dy.getString("renamenumber"));
        renameVo.setName(dy.getString("renamename"));
        return renameVo;
    }

    public static DatasetCalculateVo getCalculateVo(DynamicObject dy) {
        DatasetCalculateVo calculateVo = new DatasetCalculateVo();
        calculateVo.setNumber(dy.getString("calnumber"));
        calculateVo.setExpression(dy.getString("calexpression"));
        String calname = dy.getString("calname");
        calculateVo.setName(calname);
        return calculateVo;
    }

    /**
     * selectFields is only set when the stored list is non-empty; "a,b" becomes {a, b} with no
     * trimming, and the raw string is kept as well.
     */
    public static DatasetJoinVo getJoinVo(DynamicObject dy) {
        DatasetJoinVo joinVo = new DatasetJoinVo();
        joinVo.setJoinNumber(dy.getString("joinnumber"));
        joinVo.setEntityName(dy.getString("joinsource"));
        joinVo.setOnField(dy.getString("joinfield"));
        String selectfields = dy.getString("selectfields");
        joinVo.setSelectFieldStr(selectfields);
        if (StringUtils.isNotEmpty(selectfields)) {
            joinVo.setSelectFields(Sets.newHashSet(dy.getString("selectfields").split(",")));
        }
        return joinVo;
    }

    /**
     * Adds one column per selected join field, numbered and identified as "entity.field". Decimal
     * and long properties become DM measures with col_type 2, others LET with col_type 1. Field
     * order within a join follows HashSet iteration, which is not fixed. Returns early when the
     * dto has no manage vo or no joins.
     */
    private static void addJoin(DatasetDto dto, List<Map<String, Object>> result, Map<String, String> nameMap) {
        if (Objects.isNull(dto.getManageVo())) {
            return;
        }
        DatasetEntityVo saveVo = dto.getManageVo();
        List<DatasetJoinVo> joinVos = saveVo.getJoinVos();
        if (CollectionUtils.isEmpty(joinVos)) {
            return;
        }
        for (DatasetJoinVo joinVo : joinVos) {
            Set<String> selectFields = joinVo.getSelectFields();
            // getEntityType raises a KDBizException naming the entity when its metadata cannot be
            // loaded, which stops the whole column build.
            MainEntityType dataEntityType = getEntityType(joinVo.getEntityName());
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            for (String selectField : selectFields) {
                Map<String, Object> one = new LinkedHashMap(4);
                one.put("number", joinVo.getEntityName() + "." + selectField);
                one.put("id", joinVo.getEntityName() + "." + selectField);
                IDataEntityProperty property = allFields.get(selectField);
                // Fields unknown to the entity are dropped; the partly filled map is discarded.
                if (property == null) {
                    continue;
                }
                String name = property.getDisplayName().toString();
                if (nameMap.containsKey(joinVo.getEntityName() + "." + selectField)) {
                    name = nameMap.get(joinVo.getEntityName() + "." + selectField);
                }
                String dataType = FidmDataTypeEnum.LET.type;
                one.put("col_type", "1");
                if (property instanceof DecimalProp || property instanceof LongProp) {
                    dataType = FidmDataTypeEnum.DM.type;
                    one.put("col_type", "2");
                }
                one.put("name", name);
                one.put("type", dataType);
                result.add(one);
            }

        }
    }


    /**
     * Each calculated field becomes a DM measure with col_type 2; a rename applies only when its
     * value is not blank, so a null rename name keeps the stored name.
     */
    private static void addCalculate(DatasetDto dto, List<Map<String, Object>> result, Map<String, String> nameMap) {
        if (Objects.isNull(dto.getManageVo())) {
            return;
        }
        DatasetEntityVo saveVo = dto.getManageVo();
        List<DatasetCalculateVo> calculateVos = saveVo.getCalculateVos();
        if (CollectionUtils.isEmpty(calculateVos)) {
            return;
        }
        for (DatasetCalculateVo calculateVo : calculateVos) {
            Map<String, Object> one = new LinkedHashMap(4);
            one.put("number", calculateVo.getNumber());
            String name = calculateVo.getName().toString();
            if (nameMap.containsKey(calculateVo.getNumber()) && StringUtils.isNotBlank(nameMap.get(calculateVo.getNumber()))) {
                name = nameMap.get(calculateVo.getNumber());
            }
            one.put("id", calculateVo.getNumber());
            one.put("name", name);
            one.put("type", FidmDataTypeEnum.DM.type);
            one.put("col_type", "2");
            result.add(one);
        }
    }

    /**
     * 获取数据集度量字段 元数据 关联表 计算字段
     */
    public static Set<String> getMetadataMoneyKey(Long datasetId) {
        // Collects measure keys from three places: non-blank entries of the value list, every
        // calculated field number, and decimal or long join fields as "entity.field". Example:
        // value "A, ,B" gives {A, B}; entries are not trimmed, so " B" would keep its space.
        // Returns an empty set when the dataset is not found.
        Set<String> moneyKeySet = Sets.newHashSetWithExpectedSize(2);
        DynamicObject datasetSingle = DatasetDataReader.getSingleDS(datasetId, false);
        if (Objects.nonNull(datasetSingle)) {
            String value = datasetSingle.getString("value");
            if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                String[] all = value.split(",");
                moneyKeySet = Arrays.stream(all).filter(s -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(s)
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(s.trim())).collect(Collectors.toSet());

            }
            DynamicObjectCollection calculateEntity = datasetSingle.getDynamicObjectCollection("calculateentity");
            if (CollectionUtils.isNotEmpty(calculateEntity)) {
                for (DynamicObject dy : calculateEntity) {
                    moneyKeySet.add(dy.getString("calnumber"));
                }
            }
            DynamicObjectCollection joinEntity = datasetSingle.getDynamicObjectCollection("joinentity");
            if (CollectionUtils.isNotEmpty(joinEntity)) {
                for (DynamicObject dy : joinEntity) {
                    String entityName = dy.getString("joinsource");
                    MainEntityType dataEntityType = getEntityType(entityName);
                    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                    String selectfields = dy.getString("selectfields");
                    for (String selectField : selectfields.split(",")) {
                        IDataEntityProperty property = allFields.get(selectField);
                        // instanceof is false for a null property, so join fields unknown to the
                        // entity are skipped.
                        if (property instanceof DecimalProp || property instanceof LongProp) {
                            moneyKeySet.add(entityName + "." + selectField);
                        }
                    }
                }
            }
        }
        return moneyKeySet;
    }


    /**
     * Loads the stored dataset and runs the full getColumnsByExpression path, so a non-metadata
     * source takes the expression branch.
     */
    public static List<Map<String, Object>> getColumnsByCustom(Long datasetId) {
        DatasetDto dto = getSingleDataSetDto(datasetId);
        return getColumnsByExpression(dto, false);
    }

    /**
     * Any exception from the metadata cache becomes a KDBizException with a message naming the
     * entity number.
     */
    public static MainEntityType getEntityType(String number) {
        try {
            return EntityMetadataCache.getDataEntityType(number);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取基础资料字段失败,请检查“%s”基础资料。", "DataSetUtil_03", "epm-far-business", new Object[0]), number));
        }
    }

    /**
     * Column builder for metadata and voucher sources. The prefix is fixed to "LC", so non-measure
     * columns get type "LCD"; columns whose number is in the comma-separated value list are DM
     * measures. Calculated and joined columns follow unless isOriColumn is set.
     */
    public static List<Map<String, Object>> getColumnsByCustom(DatasetDto datasetSingle, boolean isOriColumn) {
        List<Map<String, Object>> result = Lists.newArrayListWithCapacity(16);

        StringBuilder basesb = new StringBuilder();
        basesb.append("L");
        basesb.append("C");
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(16);
        String value = datasetSingle.getValue();//度量字段
        List<String> valueList = Lists.newArrayListWithExpectedSize(2);
        if (kd.bos.util.StringUtils.isNotEmpty(value)) {
            String[] values = value.split(",");
            // Drops empty and whitespace-only entries but does not trim the rest.
            valueList = Arrays.stream(values).filter(s -> StringUtils.isNotEmpty(s)
                    && StringUtils.isNotEmpty(s.trim())).collect(Collectors.toList());
        }
        String data = datasetSingle.getData();
        String groupBy = isOriColumn ? "" : datasetSingle.getGroupBy();
        // getDataSetGroupBy does not trim, so a stored "A, B" gives " B", which matches no column
        // number.
        List<String> groupByList = getDataSetGroupBy(groupBy);//分组字段
        if (!isOriColumn) {
            if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetSingle.getType())) {
                buildEntryEntityVo(datasetSingle, nameMap);
            }
        }

        addMetadataDataSetProperty(data, groupByList, basesb, valueList, result, nameMap);
        if (!isOriColumn) {
            addCalculate(datasetSingle, result, nameMap);
            addJoin(datasetSingle, result, nameMap);
        }
        return result;
    }

    /**
     * Replaces column names in place from the rename entries of dyn; a null or empty rename name
     * leaves the column's name unchanged. Every column map must hold a "number" value, since it is
     * read with toString. A null dyn leaves the list untouched.
     */
    public static void buildRename(List<Map<String, Object>> columnMapList, DynamicObject dyn) {
        if (Objects.isNull(dyn)) {
            return;
        }
        DynamicObjectCollection renameEntity = dyn.getDynamicObjectCollection("renameentity");
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(16);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(renameEntity)) {
            for (DynamicObject dy : renameEntity) {
                String number = dy.getString("renamenumber");
                ILocaleString localeString = dy.getLocaleString("renamename");
                String name = null;
                if (Objects.nonNull(localeString)) {
                    name = localeString.getLocaleValue();
                }
                nameMap.put(number, name);
            }
        }
        for (Map<String, Object> map : columnMapList) {
            String value = nameMap.get(map.get("number").toString());
            if (StringUtils.isNotEmpty(value)) {
                map.put("name", value);
            }
        }
    }


    /**
     * Appends joined and calculated columns from the stored dataset to the given list. Unlike
     * addJoin, join columns here always get col_type "1" even when typed DM, use the entity
     * display name with no rename, and are plain HashMaps with unordered keys.
     */
    public static void buildManage(List<Map<String, Object>> columnMapList, DynamicObject dyn) {
        if (Objects.isNull(dyn)) {
            return;
        }
        DynamicObjectCollection joinEntity = dyn.getDynamicObjectCollection("joinentity");
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(joinEntity)) {
            for (DynamicObject dy : joinEntity) {
                String source = dy.getString("joinsource");
                MainEntityType dataEntityType = getEntityType(source);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                // Requires a stored select-field list; fields unknown to the entity are skipped.
                String[] selectfields = dy.getString("selectfields").split(",");
                for (String selectfield : selectfields) {
                    if (allFields.containsKey(selectfield)) {
                        IDataEntityProperty property = allFields.get(selectfield);
                        Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                        map.put("number", source + "." + selectfield);
                        map.put("name", allFields.get(selectfield).getDisplayName().getLocaleValue());
                        map.put("id", source + "." + selectfield);
                        String dataType = FidmDataTypeEnum.LET.type;
                        if (property instanceof DecimalProp || property instanceof LongProp) {
                            dataType = FidmDataTypeEnum.DM.type;
                        }
                        map.put("type", dataType);
                        map.put("col_type", "1");
                        columnMapList.add(map);
                    }
                }
            }
        }
        //计算字段
        DynamicObjectCollection calculateEntity = dyn.getDynamicObjectCollection("calculateentity");
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(calculateEntity)) {
            for (DynamicObject dy : calculateEntity) {
                String number = dy.getString("calnumber");
                // Requires a stored calculated-field name; its locale value is the column name.
                String name = dy.getLocaleString("calname").getLocaleValue();
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                map.put("number", number);
                map.put("name", name);
                map.put("id", number);
                map.put("type", "DM");
                map.put("col_type", "2");
                columnMapList.add(map);
            }
        }
    }

    /**
     * Splits on commas without trimming. The list returned for a non-empty input is a fixed-size
     * Arrays.asList view, so callers cannot add to it; an empty input yields an empty list, which
     * addMetadataDataSetProperty reads as no grouping.
     */
    private static List<String> getDataSetGroupBy(String groupBy) {
        List<String> groupByList = Lists.newArrayListWithExpectedSize(2);
        if (kd.bos.util.StringUtils.isNotEmpty(groupBy)) {
            String[] all = groupBy.split(",");
            groupByList = Arrays.asList(all);
        }
        return groupByList;
    }

    /**
     * A column in the measure list becomes DM with col_type 2; any other takes the prefix plus
     * "D", e.g. "LCD", with col_type 1. A rename, when present, replaces the name from the column
     * definition.
     */
    private static void setMetaColumnAndFmoney(DatasetPropertyVo datasetPropertyVo, StringBuilder basesb, List<String> valueList, String id, String number, List<Map<String, Object>> result, Map<String, String> nameMap) {
        String name = datasetPropertyVo.getName();
        String type = basesb + "D";
        String colType = "1";
        if (valueList.contains(number)) {//是否是度量值
            type = FidmDataTypeEnum.DM.getType();
            colType = "2";
        }
        Map<String, Object> one = new LinkedHashMap(4);
        one.put("id", id);
        if (nameMap.containsKey(number)) {
            name = nameMap.getOrDefault(number, name);
        }
        one.put("name", name);
        one.put("number", number);
        one.put("type", type);
        one.put("col_type", colType);
        result.add(one);
    }

    /**
     * Transposes a dimension into measure columns. Example: dimNum "ACC" and memberNums
     * ["A1","A2"] removes the ACC column and FMONEY, then appends "ACC='A1'" and "ACC='A2'" at the
     * end. If no column matches dimNum only FMONEY is removed. Removal goes through the iterator
     * to avoid a ConcurrentModificationException.
     */
    public static void addTransformRow(String dimNum, String memberNums, Long dataSrcId, List<Map<String, Object>> result, Map<String, String> nameMap, String ebDataset) {
        if (StringUtils.isEmpty(dimNum) || StringUtils.isEmpty(memberNums)) {
            return;
        }
        // memberNums must be a JSON array of strings, since each element is used as a String.
        List<String> memberNumList = SerializationUtils.fromJsonString(memberNums, List.class);
        Iterator<Map<String, Object>> iterator = result.iterator();
        List<Map<String, Object>> measureList = Lists.newArrayListWithExpectedSize(16);
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            String number = (String) next.get("number");
            if (Objects.equals(dimNum, number)) {
                for (String memberNum : memberNumList) {
                    measureList.add(getMeasureMap(dimNum, memberNum, dataSrcId, nameMap, ebDataset));
                }
                iterator.remove();
            } else if (Objects.equals("FMONEY", number)) {
                //去掉度量字段
                iterator.remove();
            }
        }
        result.addAll(measureList);
    }

    /**
     * With a valid extension model, extension fields listed in the dto value become columns:
     * numeric types give prefix+"EM" measures, other types give prefix+"ET" text columns only when
     * there is no group-by. Without one, a single FMONEY measure column is added.
     */
    private static void addFmoney(DatasetDataVo vo, DatasetDto dto, List<Map<String, Object>> result, StringBuilder extsb, DatasetDimService fidmDimService, Map<String, String> nameMap) {
        Set<String> hideColumns = Collections.emptySet();
        if (Objects.nonNull(vo)) {
            // May be null when the JSON has no hidden-column list; the check below guards that
            // case.
            hideColumns = vo.getHideColumns();
        }
        if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
            String value = dto.getValue();
            extsb.append("E");
            // The value must not be null here; split trims each entry, so "F1, F2" matches keys F1
            // and F2.
            List<String> vals = split(value);
            Map<String, String> extdata = fidmDimService.getExtendsFields(dto.getDataSrcType(), dto.getDataSrcId(), dto.getExtendsModelId(), "1");
            for (Map.Entry<String, String> s : extdata.entrySet()) {
                if (vals.contains(s.getKey())) {
                    Map<String, Object> one = new LinkedHashMap(4);
                    // Field info is "name;datatype"; entries without a ';' are skipped.
                    if (s.getValue().contains(";")) {
                        String[] a = s.getValue().split(";");
                        if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(s.getKey())) {
                            continue;
                        }
                        one.put("number", s.getKey());
                        one.put("name", a[0]);
                        if (nameMap.containsKey(s.getKey())) {
                            one.put("name", nameMap.get(s.getKey()));
                        }
                        if (caltype.contains(a[1])) {//非文本字段
                            one.put("type", extsb + "M");
                            one.put("col_type", "2");
                            result.add(one);
                        } else if (StringUtils.isNotBlank(dto.getGroupBy())) {
                            continue;
                        } else {
                            one.put("type", extsb + "T");
                            one.put("col_type", "1");
                            result.add(one);
                        }
                    }
                }
            }
        } else {
            Map<String, Object> one = new LinkedHashMap(4);
            one.put("number", "FMONEY");
            one.put("name", ResManager.loadKDString("度量值", "DatasetSingleNewPlugin_41", "epm-far-business"));
            if (nameMap.containsKey("FMONEY")) {
                one.put("name", nameMap.get("FMONEY"));
            }
            one.put("id", "");
            one.put("col_type", "2");
            one.put("type", FidmDataTypeEnum.DM.getType());
            result.add(one);
        }
    }

    /**
     * Adds columns for dimension attributes named in the data JSON. Measure definitions are
     * skipped, and so are those whose source is not a known dimension number or whose dimension
     * key is not in the group set. Fixed columns are numbered "source-number"; attribute columns
     * use their key. Names read "dimName-columnName" unless renamed.
     */
    private static void addPoperty(DatasetDataVo vo, List<Map<String, Object>> result, Map<String, String> originDimMap, Set<String> groupSet, Map<String, String> nameMap) {
        if (Objects.isNull(vo)) {
            return;
        }
        List<DatasetPropertyVo> list = vo.getColumns();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Set<String> hideColumns = vo.getHideColumns();
        for (DatasetPropertyVo propertyVo : list) {
            // Builds a reverse map from dimension number to (name, key); it is rebuilt on each
            // pass with the same content.
            Map<String, Pair<String, String>> dimMap = Maps.newHashMapWithExpectedSize(originDimMap.size());
            originDimMap.forEach((key, value) -> {
                String[] dimInfo = value.split(";");
                // Every p3 value needs at least two ';'-separated parts or this lookup fails.
                dimMap.put(dimInfo[0], new Pair<>(dimInfo[1], key));
            });
            if (Objects.equals(ColumnTypeEnum.MEASURE.getCode(), propertyVo.getType())) {
                continue;
            }
            if (Objects.isNull(dimMap.get(propertyVo.getSource()))) {
                continue;
            }
            // p2 is the p3 key, which is what groupSet holds, so only grouped dimensions
            // contribute attribute columns.
            if (!groupSet.contains(dimMap.get(propertyVo.getSource()).p2)) {
                continue;
            }
            Map<String, Object> property = new LinkedHashMap(4);
            property.put("type", FidmDataTypeEnum.LET.type);
            property.put("col_type", "1");
            if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), propertyVo.getType())) {
                //固定字段
                property.put("id", propertyVo.getSource() + "-" + propertyVo.getNumber());
                property.put("number", propertyVo.getSource() + "-" + propertyVo.getNumber());
                property.put("name", dimMap.get(propertyVo.getSource()).p1 + "-" + propertyVo.getName());
                if (nameMap.containsKey(propertyVo.getSource() + "-" + propertyVo.getNumber())) {
                    property.put("name", nameMap.get(propertyVo.getSource() + "-" + propertyVo.getNumber()));
                }
                property.put("source", propertyVo.getSource());
            } else {
                //属性
                property.put("id", propertyVo.getKey());
                property.put("number", propertyVo.getKey());
                property.put("name", String.format(ResManager.loadKDString("%1$s-%2$s", "DatasetServiceHelper_1", "epm-far-business", new Object[0]),
                        dimMap.get(propertyVo.getSource()).p1, propertyVo.getName()));
                // Attribute columns are renamed under "source-Property-number", not under their
                // key, while the hidden check below uses the key.
                if (nameMap.containsKey(propertyVo.getSource() + "-" + "Property-" + propertyVo.getNumber())) {
                    property.put("name", nameMap.get(propertyVo.getSource() + "-" + "Property-" + propertyVo.getNumber()));
                }
                property.put("source", propertyVo.getSource());
            }
            if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(property.get("number").toString())) {
                continue;
            }
            result.add(property);
        }
    }

    /**
     * Adds one column per expression part whose dimension key is in the group set, in expression
     * order. Example: "ENT.$All,ACC.A1" with group set {ENT} yields only the ENT column, built
     * from p3's "number;name;id" entry. A key in the group set must have an entry in p3.
     */
    private static void addColumns(DatasetDataVo vo, List<Map<String, Object>> result, StringBuilder basesb, Tuple<Long, String, Map<String, String>> data, String expression, Set<String> dimset, Map<String, String> dimMap, Map<String, String> nameMap) {
        Set<String> hideColmuns = Collections.emptySet();
        if (Objects.nonNull(vo)) {
            hideColmuns = vo.getHideColumns();
        }
        List<String> dims = split(expression);
        for (String s : dims) {
            String[] a = DatasetExpressionHelper.splitDimAndMemb(s);
            String key = a[0];
            if (dimset.contains(key)) {
                String info = data.p3.get(key);
                String[] ds = info.split(";");
                Map<String, Object> one = new LinkedHashMap(4);
                if (CollectionUtils.isNotEmpty(hideColmuns) && hideColmuns.contains(ds[0])) {
                    continue;
                }
                one.put("number", ds[0]);
                one.put("id", ds[2]);
                one.put("name", ds[1]);
                if (nameMap.containsKey(ds[0])) {
                    one.put("name", nameMap.get(ds[0]));
                }
                //类型根据分析配置取值
                one.put("type", basesb + "D");
                one.put("col_type", "1");
                // Records the dimension's display name under its number; addSourceOrg adds to the
                // same map.
                dimMap.put(ds[0], ds[1]);
                result.add(one);
            }

        }
    }

    /**
     * Requires SourceEntity in the group set. When the dto flags a source org or the data JSON has
     * a source-entity section, a "LCD" column is added. If only a column definition refers to
     * SourceEntity, the name is recorded in dimMap and no column is added.
     */
    private static void addSourceOrg(List<Map<String, Object>> result, DatasetDto dto, Set<String> dimset, Map<String, String> dimMap, Map<String, String> nameMap) {
        if (dto == null) {
            return;
        }
        if (!dimset.contains("SourceEntity")) {
            return;
        }
        if (dto.isHasSourceOrg() || hasOrgDim(dto.getData())) {
            dimMap.put("SourceEntity", ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business"));
            //添加来源组织
            Map<String, Object> one = new LinkedHashMap(4);
            one.put("id", "SourceEntity");
            one.put("number", "SourceEntity");
            one.put("name", ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business"));
            if (nameMap.containsKey("SourceEntity")) {
                one.put("name", nameMap.get("SourceEntity"));
            }
            one.put("type", "LCD");
            one.put("col_type", "1");
            result.add(one);
        } else if (hasOrg(dto.getData())) {
            dimMap.put("SourceEntity", ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business"));
        }
    }

    /**
     * True when the data JSON has a source-entity section or any column whose source is
     * "SourceEntity"; false for blank or null-parsing data.
     */
    public static boolean hasOrg(String data) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(data) && kd.bos.dataentity.utils.StringUtils.isNotBlank(data)) {
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if (datasetDataVo != null) {
                if (datasetDataVo.getSourceEntityVo() != null) {
                    return true;
                } else {
                    List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                    if (columns == null || columns.isEmpty()) {
                        return false;
                    }
                    List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
                    return !collect.isEmpty();
                }
            }
        }
        return false;
    }


    /**
     * Narrower than hasOrg: only a source-entity section counts, not column definitions that refer
     * to it.
     */
    public static boolean hasOrgDim(String data) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(data) && kd.bos.dataentity.utils.StringUtils.isNotBlank(data)) {
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if (datasetDataVo != null && datasetDataVo.getSourceEntityVo() != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds one transposed measure column: number "dim='member'", id the member number, type DM,
     * col_type 2. Example: dim "ACC" and member "A1" give number "ACC='A1'". The default name is
     * the member's name, and a rename under the same number replaces it.
     */
    private static Map<String, Object> getMeasureMap(String dimNumber, String memberNumber, Long modelId, Map<String, String> nameMap, String ebDataset) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        if (StringUtils.isNotEmpty(ebDataset)) {
            // modelId here is the dataset's data source id; the member is looked up with range
            // VALUE_10, and an empty result raises a KDBizException.
            DynamicObject model = EbServiceHelper.getModel(modelId);
            List<EbMember> member = EbServiceHelper.getMember(model.getString("shownumber"), ebDataset, dimNumber, memberNumber, RangeEnum.VALUE_10);
            if (CollectionUtils.isEmpty(member)) {
                throw new KDBizException(String.format(ResManager.loadKDString("未获取到维度成员\"%s\"。", "DatasetUtil_0", "epm-far-business"), memberNumber));
            }
            map.put("number", dimNumber + "='" + memberNumber + "'");
            map.put("name", member.get(0).getName());
            if (nameMap.containsKey(dimNumber + "='" + memberNumber + "'")) {
                map.put("name", nameMap.get(dimNumber + "='" + memberNumber + "'"));
            }
            map.put("id", memberNumber);
            map.put("type", "DM");
            map.put("col_type", "2");
            return map;
        } else {
            BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(BCMMemberReader.findModelNumberById(modelId), dimNumber, memberNumber);
            // A member the BCM reader cannot find keeps its own number as its name.
            String name = BCMMemberTreeNode.NotFoundTreeNode.equals(memberByNumber) ? memberNumber : memberByNumber.getName();
            map.put("number", dimNumber + "='" + memberNumber + "'");
            map.put("name", name);
            if (nameMap.containsKey(dimNumber + "='" + memberNumber + "'")) {
                map.put("name", nameMap.get(dimNumber + "='" + memberNumber + "'"));
            }
            map.put("id", memberNumber);
            map.put("type", "DM");
            map.put("col_type", "2");
            return map;
        }
    }


    /**
     * Builds a comma-separated dimension expression from a map of dimension key to member entries
     * with "number" and optional "range". Example with rangeWithNumber true: {ENT:[],
     * ACC:[{number:A1}], PD:[{number:P1,range:x},{number:P2}]} gives
     * "ENT.$All,ACC.A1,PD.{P1.x;P2}". Parts follow the map's iteration order.
     */
    public static String buildExpression(Map<String, List<Map<String, String>>> dim, Map<String, Set<String>> allCurKeys, boolean rangeWithNumber) {
        // allCurKeys may be null; keys listed under "cur" or "curs" override their member lists.
        Set<String> curKey = Objects.nonNull(allCurKeys) ? allCurKeys.get("cur") : null;
        Set<String> cursKey = Objects.nonNull(allCurKeys) ? allCurKeys.get("curs") : null;
        StringBuilder ex = new StringBuilder();
        for (Map.Entry<String, List<Map<String, String>>> entry : dim.entrySet()) {
            String key = entry.getKey();
            ex.append(key);
            if (CollectionUtils.isNotEmpty(curKey) && curKey.contains(key)) {
                ex.append(".").append("$Cur").append(",");
            } else if (CollectionUtils.isNotEmpty(cursKey) && cursKey.contains(key)) {
                ex.append(".").append("$Curs").append(",");
            } else {
                List<Map<String, String>> value = entry.getValue();
                if (value.isEmpty()) {
                    ex.append(".").append("$All");
                } else if (value.size() == 1 && kd.bos.dataentity.utils.StringUtils.isEmpty(value.get(0).get("range"))) {
                    ex.append(".").append(value.get(0).get("number"));
                } else {
                    ex.append(".").append("{");
                    for (Map<String, String> dy : value) {
                        ex.append(dy.get("number"));
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dy.get("range"))) {
                            // Members whose number already holds a '$' get the range appended with
                            // no dot.
                            if (!dy.get("number").contains("$")) {
                                ex.append(".");
                            }
                            if (rangeWithNumber) {
                                ex.append(dy.get("range"));
                            } else {
                                // Here the range must be an integer string, or parseInt throws
                                // NumberFormatException.
                                ex.append(RangeEnum.getRangeByVal(Integer.parseInt(dy.get("range"))).getNumber());
                            }
                        }
                        ex.append(";");
                    }
                    // Removes the ';' after the last member; the list is non-empty in this branch.
                    ex.deleteCharAt(ex.length() - 1);
                    ex.append("}");
                }
                ex.append(",");
            }
        }
        //去掉最后一个,
        if (ex.length() != 0 && ',' == ex.charAt(ex.length() - 1)) {
            ex.deleteCharAt(ex.length() - 1);
        }
        return ex.toString();

    }

    /**
     * 构造详情
     */
    public static void buildDetails(DatasetDto dto) {
        // Builds the details text. The base is tempExpression, extended with ",SE.<members>" for a
        // source org and ",source-number.{filters}" per JSON column. Filter rendering: like →
        // "%value", in or = → "value", others → "condition value". Example: column ENT-code with
        // filters like "ab" and > 5 adds ",ENT-code.{%ab,> 5}". Single-valued datasets list the
        // default value; others list group-by, order-by and top. A serialized filter is appended
        // last.
        String type = dto.getType();
        String expression = dto.getTempExpression();
        String value = dto.getValue();
        DatasetDataVo datasetDataVo = null;
        if (!StringUtils.isEmpty(dto.getData())) {
            datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            StringBuilder sb = new StringBuilder();
            // The data string is not blank here and is assumed to parse to an object.
            SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();
            if (sourceEntityVo != null) {
                sb.append(",").append(buildSEStr("SE", sourceEntityVo.getMembers()));
            } else if (hasOrg(dto.getData())) {
                sb.append(",").append(buildSEStr("SE", null));
            }
            if (!CollectionUtils.isEmpty(datasetDataVo.getColumns())) {
                sb.append(",");
                for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                    sb.append(column.getSource()).append("-").append(column.getNumber());
                    if (CollectionUtils.isNotEmpty(column.getFilters())) {
                        sb.append(".{");
                        for (DatasetFilterVo filter : column.getFilters()) {
                            if (StringUtils.equals("like", filter.getCondition())) {
                                sb.append("%").append(filter.getValue()).append(",");
                            } else if ((StringUtils.equals("in", filter.getCondition())) || (StringUtils.equals("=", filter.getCondition()))) {
                                sb.append(filter.getValue()).append(",");
                            } else {
                                sb.append(filter.getCondition()).append(" ").append(filter.getValue()).append(",");
                            }
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("}");
                    }
                    sb.append(",");
                }
                // The pieces each start with a comma and the column loop ends with one, so only
                // the last comma is dropped.
                String substring = sb.substring(0, sb.length() - 1);
                expression += substring;
            }
        }

        String details;
        if (Objects.equals(type, DataSetTypeEnum.SINGLE_VALUED.getType())) {
            String defValue = dto.getDefValueName();
            details = String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'",
                    "DatasetDto_0", "epm-far-business", new Object[]{}), expression, value, defValue);
        } else {
            String groupBy = dto.getGroupBy();
            String orderBy = dto.getOrderBy();
            // Lower-case "fmoney" is shown upper-cased, matching the FMONEY column number.
            if ("fmoney".equals(orderBy)) {
                orderBy = orderBy.toUpperCase(Locale.ENGLISH);
            }
            String top = Objects.isNull(dto.getTop()) ? "" : dto.getTop().toString();
            details = String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'",
                    "DatasetDto_1", "epm-far-business", new Object[]{}), expression, value, groupBy,
                    orderBy, top);
        }

        if ((datasetDataVo != null) && (datasetDataVo.getSerializedParam() != null)) {
            String propertyString = String.format(ResManager.loadKDString("过滤条件='%1$s'",
                    "DatasetDto_4", "epm-far-business", new Object[]{}), datasetDataVo.getSerializedParam());
            dto.setDetails(details + "," + propertyString);
        } else {
            dto.setDetails(details);
        }
    }


    /*
     * 构造来源组织表达式
     *
     * @param entity 维度标识
     * @param dims 维度成员
     */
    public static String buildSEStr(String entity, List<DimMemberInfo> dims) {
        // Example: no members gives "SE.$ALL"; [A] gives "SE.A"; [A, B with range r] gives
        // "SE.{A;B.<range number>}". Range 0 and range 10 add no suffix, and braces appear only
        // with more than one member.
        if (dims == null || dims.isEmpty()) {
            return entity + ".$ALL";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(entity).append(".");
        if (dims.size() > 1) {
            sb.append("{");
        }
        for (int i = 0; i < dims.size(); i++) {
            DimMemberInfo dim = dims.get(i);
            String number = dim.getNumber();
            sb.append(number);
            int range = dim.getRange();
            if (range != 0 && range != 10) {
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
                sb.append(".").append(rangeEnum.getNumber());
            }
            if (i != dims.size() - 1) {
                sb.append(";");
            }
        }
        if (dims.size() > 1) {
            sb.append("}");
        }
        return sb.toString();
    }


    /**
     * Same as getResultByPreview with the preview flag set.
     */
    public static Object getResult(DatasetDto dataSet) {
        return getResultByPreview(dataSet, Boolean.TRUE);
    }


    /**
     * Splits on commas and trims each part. Example: " a, b , " gives ["a","b",""]; Java drops
     * only trailing empty strings, not blank ones. An empty input gives [""], and a null input
     * throws NullPointerException.
     */
    public static List<String> split(String s) {
        String[] array = s.split(",");
        if (array != null && array.length > 0) {
            List<String> list = new ArrayList<>(8);
            for (String ele : array) {
                list.add(ele.trim());
            }
            return list;
        }
        return new ArrayList<>(8);
    }


    /**
     * Runs checkFilter on every filter of every JSON column and throws on the first comparison
     * filter with a non-numeric value. Blank data, or data with no columns, passes.
     */
    public static void checkCondition(DatasetDto dto) {
        if (StringUtils.isBlank(dto.getData())) {
            return;
        }
        DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
        }, new Feature[0]);
        if (CollectionUtils.isEmpty(datasetDataVo.getColumns())) {
            return;
        }
        for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
            if (CollectionUtils.isEmpty(column.getFilters())) {
                continue;
            }
            for (DatasetFilterVo filter : column.getFilters()) {
                checkFilter(filter);
            }
        }
    }

    /**
     * Loads the stored single dataset and its dataset record; both must exist. Scope and chapter
     * id come from the dataset record, the rest from the single record, partly through "dataset."
     * paths. The expression is stored raw: variable substitution happens later in
     * getColumnsByExpression or getResultByPreview. addDtoProperty must follow setData, since it
     * reads the data JSON.
     */
    public static DatasetDto getSingleDataSetDto(Long singleId) {
        DynamicObject singleDS = DatasetDataReader.getSingleDS(singleId);
        DynamicObject dataSet = DatasetDataReader.getDataSet(singleId, true);
        DatasetDto dto = new DatasetDto();
        dto.setNumber(singleDS.getString("dataset.number"));
        dto.setName(singleDS.get("dataset.name"));
        dto.setNameStr(singleDS.get("dataset.name").toString());
        dto.setId(singleDS.getLong("dataset.id"));
        dto.setDiscmodelId(singleDS.getLong("dataset.discmodel.id"));
        dto.setScope(dataSet.getString("scope"));
        dto.setChapterId(dataSet.getLong("chapterid"));
        dto.setType(singleDS.getString("dataset.type"));
        dto.setStyle(singleDS.getString("dataset.currentstyle"));
        dto.setDataSrcType(singleDS.getString("datasrctype"));
        dto.setDataSrcId(singleDS.getLong("datasrcid"));
        dto.setExtendsModelId(singleDS.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(singleDS.getString("extendsmodelnumber"));
        dto.setValue(singleDS.getString("value"));
        dto.setDefValue(singleDS.getString("defvalue"));
        dto.setOrderBy(singleDS.getString("orderby"));
        dto.setGroupBy(singleDS.getString("groupby"));
        dto.setTop(singleDS.getInt("top"));
        dto.setAsc(singleDS.getString("asc"));
        dto.setComponentId(singleDS.getLong("component.id"));
        dto.setDimNum(singleDS.getString("dimnum"));
        dto.setMemberNum(singleDS.getString("membernum"));
        dto.setEbDataset(singleDS.getString("ebdataset"));
        dto.setData(singleDS.getString("data"));
        dto.setExpression(singleDS.getString("expression"));
        addDtoProperty(dto);
        addManageVo(dto, singleDS);
        return dto;
    }

    /**
     * Always installs a new manage vo on the dto, replacing any earlier one. Each list is set only
     * when its entry collection is non-empty; addJoin and addCalculate check for empty lists
     * before use.
     */
    public static void addManageVo(DatasetDto dto, DynamicObject singleDS) {
        DatasetEntityVo manageVo = new DatasetEntityVo();
        dto.setManageVo(manageVo);
        DynamicObjectCollection joinEntity = singleDS.getDynamicObjectCollection("joinentity");
        if (CollectionUtils.isNotEmpty(joinEntity)) {
            List<DatasetJoinVo> joinList = Lists.newArrayListWithExpectedSize(joinEntity.size());
            for (DynamicObject dy : joinEntity) {
                joinList.add(getJoinVo(dy));
            }
            manageVo.setJoinVos(joinList);
        }
        DynamicObjectCollection calculateEntity = singleDS.getDynamicObjectCollection("calculateentity");
        if (CollectionUtils.isNotEmpty(calculateEntity)) {
            List<DatasetCalculateVo> calculateList = Lists.newArrayListWithExpectedSize(calculateEntity.size());
            for (DynamicObject dy : calculateEntity) {
                calculateList.add(getCalculateVo(dy));
            }
            manageVo.setCalculateVos(calculateList);
        }
        DynamicObjectCollection renameentity = singleDS.getDynamicObjectCollection("renameentity");
        if (CollectionUtils.isNotEmpty(renameentity)) {
            List<DatasetRenameVo> renameVoList = Lists.newArrayListWithExpectedSize(renameentity.size());
            for (DynamicObject dy : renameentity) {
                renameVoList.add(getRenameVo(dy));
            }
            manageVo.setRenameVos(renameVoList);
        }
    }

    /**
     * Copies source-specific settings from the data JSON: metadata id and type for ISC metadata,
     * template id and area for templates, voucher number and type for vouchers. Blank data or a
     * null parse leaves the dto unchanged.
     */
    public static void addDtoProperty(DatasetDto dto) {
        String dataSrcType = dto.getDataSrcType();
        String data = dto.getData();
        if (StringUtils.isBlank(data)) {
            return;
        }
        DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
        }, new Feature[0]);
        if (Objects.isNull(datasetDataVo)) {
            return;
        }
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType)) {
            DatasetMetadataVo datasetMetadataVo = datasetDataVo.getMetadata();
            if (Objects.nonNull(datasetMetadataVo)) {
                Long metadataId = datasetMetadataVo.getMetadataId();
                String metadataType = datasetMetadataVo.getMetadataType();
                dto.setMetadataType(metadataType);
                dto.setMetadataId(metadataId);
            }
        }
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            DatasetTemplateVo template = datasetDataVo.getTemplate();
            if (Objects.nonNull(template)) {
                dto.setTemplateId(template.getTemplateId());
                dto.setArea(template.getArea());
            }
        }
        if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType)) {
            DatasetVoucherVo voucherVo = datasetDataVo.getDatasetVoucherVo();
            if (Objects.nonNull(voucherVo)) {
                dto.setVoucherNumber(voucherVo.getVoucherNumber());
                dto.setVoucherType(voucherVo.getVoucherType());
            }

        }
    }

    /**
     * Only >, <, >= and <= are checked; like, in, = and any other condition pass without checking
     * the value.
     */
    public static void checkFilter(DatasetFilterVo filter) {
        if (!conditions.contains(filter.getCondition())) {
            return;
        }
        if (!CalculateHelper.checkNumber(filter.getValue())) {
            throw new KDBizException(ResManager.loadKDString("比较运算符只支持数值类型,请调整重试。", "DataSetInfoPlugin_01", "epm-far-business", new Object[0]));
        }
    }

    /**
     * Substitutes variables into expression only; tempExpression is left as is and drives the $All
     * detection. The strategy is chosen by dataset type and gets a fresh global id for each call.
     */
    public static Object getResultByPreview(DatasetDto dataSet, boolean fromPreview) {
        String newExpresion = replaceExpressionVar(dataSet);
        dataSet.setExpression(newExpresion);
        DataSetTypeEnum typeEnum = DataSetTypeEnum.getEnumByType(dataSet.getType());
        IDataSetCalculate strategy = CalculateStrategy.getStrategy(GlobalIdUtil.genGlobalLongId(), dataSet, fromPreview, typeEnum);
        strategy.setHasAllDim(getHasAllDim(dataSet.getTempExpression(), LongUtil.isvalidLong(dataSet.getExtendsModelId())));
        strategy.setHasSourceOrg(dataSet.isHasSourceOrg());
        return strategy.getResult(null, null, null, null);
    }


    /**
     * Returns the upper-cased dimension short numbers whose member list holds the $all keyword,
     * e.g. "ent.$All,ACC.A1" gives {"ENT"} when the helper matches that member. Extension base
     * dimensions with $All throw a KDBizException when isExntend is true. An expression without
     * special variables returns an empty set at once.
     */
    public static Set<String> getHasAllDim(String expression, boolean isExntend) {
        HashSet<String> returnSet = Sets.newHashSetWithExpectedSize(16);
        if (!DatasetSpecialVarHelper.isContain(expression)) {
            return returnSet;
        }
        String[] exps = expression.split(",");
        Set<String> baseExtendsDims = DatasetCheckUtil.getBaseExtendsDims();
        for (String exp : exps) {
            if (isDimContainKeyword(exp, "$all")) {
                // The short number is the text before the first '.', trimmed; isDimContainKeyword
                // has already ensured a '.' exists.
                String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                //拓展维不支持$All
                if (isExntend && baseExtendsDims.contains(shortNumber)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("拓展维查询维度\"%s\"暂不支持$All。", "DatasetUtil_1", "epm-far-business", new Object[0]),
                            shortNumber));
                }
                returnSet.add(shortNumber);
            }
        }
        return returnSet;
    }

    /*
     * 是否包含关键字 必须是等于关键字
     * */
    private static boolean isDimContainKeyword(String expression, String keyword) {
        if (StringUtils.isBlank(expression)) {
            return false;
        } else if (expression.indexOf('.') < 0) {
            return false;
        }
        String[] dimStr = DatasetExpressionHelper.splitDimAndMemb(expression);
        String values = dimStr[1];
        String para = values.startsWith("{") && values.endsWith("}") ? values.substring(1, values.length() - 1) : values;
        Collection members = Arrays.asList(para.split(";"));
        if (members.stream().anyMatch(s -> DatasetSpecialVarHelper.isContain((String) s, keyword))) {
            return true;
        }
        return false;
    }


    /**
     * Checks in order: columns, serialized filter, valid metadata id, valid template id, hidden
     * columns; the first present one gives TRUE. A null vo gives FALSE.
     */
    public static Boolean checkDataSetVoExist(DatasetDataVo vo) {
        if (Objects.isNull(vo)) {
            return Boolean.FALSE;
        }
        List<DatasetPropertyVo> columns = vo.getColumns();
        if (Objects.nonNull(columns) && columns.size() > 0) {
            return Boolean.TRUE;
        }
        QFilter qFilter = vo.getSerializedParam();
        if (Objects.nonNull(qFilter)) {
            return Boolean.TRUE;
        }
        DatasetMetadataVo datasetMetadataVo = vo.getMetadata();
        if (Objects.nonNull(datasetMetadataVo) && LongUtil.isvalidLong(datasetMetadataVo.getMetadataId())) {
            return Boolean.TRUE;
        }
        DatasetTemplateVo datasetTemplateVo = vo.getTemplate();
        if (Objects.nonNull(datasetTemplateVo) && LongUtil.isvalidLong(datasetTemplateVo.getTemplateId())) {
            return Boolean.TRUE;
        }
        if (CollectionUtils.isNotEmpty(vo.getHideColumns())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Uses the same three source types that send getColumnsByExpression to getColumnsByCustom; a
     * dataset that is not found counts as not metadata.
     */
    public static Boolean isMetadataDataSet(Long datasetId) {
        String dataSetSrc = "";
        DynamicObject datasetSingle = DatasetDataReader.getSingleDS(datasetId, false);
        if (Objects.nonNull(datasetSingle)) {
            dataSetSrc = datasetSingle.getString("datasrctype");
        }
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSetSrc)
                || DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSetSrc)
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSetSrc)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }


    /**
     * Prepares the modal "fidm_dataset_pop" form. An existing dataset is reloaded from storage,
     * must be in QUERY style, and the user must have access to its data source (metadata models
     * are not checked); status is EDIT. A new one needs type, source type, source id and chapter
     * id, with status ADDNEW. The dto is serialized as JSON into the "datasetDto" custom
     * parameter.
     */
    public static FormShowParameter getPopFormShow(DatasetDto dto, boolean needPermClass) {

        Assert.notNull(dto);
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("fidm_dataset_pop");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        OperationStatus status = null;

        if (LongUtil.isvalidLong(dto.getId())) {
            Assert.notNull(dto.getId());

            // Replaces the passed dto, so only its id is kept from the caller's object.
            dto = DatasetUtil.getSingleDataSetDto(dto.getId());
            if (!Objects.equals(dto.getStyle(), DatasetStyleEnum.QUERY.getType())) {
                throw new KDBizException(ResManager.loadKDString("该数据集不可用弹出式打开。", "DatasetUtil_2", "epm-far-business", new Object[]{}));
            }

            status = OperationStatus.EDIT;

            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            if (DisModelTypeEnum.METADATA != modelType) {
                IModel strategy = ModelStrategy.getStrategy(modelType);
                if (!strategy.isUser(dto.getDataSrcId())) {
                    throw new KDBizException(ResManager.loadKDString("没有该数据来源体系权限,无法操作该数据集。",
                            "IFarModel_02", "epm-far-business", new Object[]{}));
                }
            }
        } else {
            Assert.notNull(dto.getType());
            Assert.notNull(dto.getDataSrcType());
            Assert.notNull(dto.getDataSrcId());
            Assert.notNull(dto.getChapterId());
            status = OperationStatus.ADDNEW;
        }

        fsp.setStatus(status);

        // Set after the style check, so a stored dataset has already passed it; a new one is
        // forced to scope "2" and QUERY style.
        dto.setScope("2");
        dto.setStyle(DatasetStyleEnum.QUERY.getType());
        fsp.setCustomParam("datasetDto", SerializationUtils.toJsonString(dto));
        fsp.setCustomParam("needPermClass", needPermClass);
        return fsp;
    }


    /**
     * Finds variable parameters in the expression; with none the expression comes back unchanged.
     * Otherwise their values are resolved from the dataset's model and chapter and substituted in.
     * The dto itself is not changed.
     */
    public static String replaceExpressionVar(DatasetDto dto) {
        Map<String, Object> varParams = Maps.newHashMapWithExpectedSize(16);
        String expression = dto.getExpression();
        AbsDataSet.extractVarParams(dto.getExpression(), varParams);
        if (!varParams.isEmpty()) {
            Long discmodelId = dto.getDiscmodelId();
            AbsDataSet.extractDBHandler(discmodelId, dto.getChapterId(), varParams);
            expression = AbstractInput.handleAllVars(dto.getExpression(), varParams);
        }
        return expression;
    }

    /**
     * 替换公式变量中‘缺省’的维度成员
     * 根据定义的缺省值替换
     */
    public static String replaceExpressionDimVar(String shownumber, String formulaExpression, Map<String, Set<String>> memberMap) {
        // Resolves default-member variables in each comma-separated part. An exact cur variable
        // takes the first default member; a cur variable with an offset (FY or P only) shifts the
        // first default by that offset; a curs variable takes all defaults; other members stay.
        // Example: defaults {ENT:{E1,E2}} and a curs member on "ent" give "ent.{E1;E2}". Parts
        // that fail to parse are kept verbatim.
        if (StringUtils.isEmpty(formulaExpression)) {
            return formulaExpression;
        }
        String[] dims = formulaExpression.split(",");
        List<String> dimsList = new ArrayList<>(16);
        String cur = "";
        // Starts at 0 and is replaced only when getCurOffset returns an Integer.
        Object offset = 0;
        for (String dim : dims) {
            String[] dimMember;
            try {
                dimMember = DatasetExpressionHelper.splitDimAndMemb(dim);
            } catch (Exception e) {
                dimsList.add(dim);
                continue;
            }
            if (dimMember.length < 2) {
                // A parsed part with no member side is a formula error naming that part.
                throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(), dim));
            }
            String right = dimMember[1];
            // The cur and curs lookups use the upper-cased dimension number, so those memberMap
            // keys must be upper case; the offset branch looks up and checks the dimension as
            // written.
            String dimNumber = dimMember[0].toUpperCase();
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            Collection members = Arrays.asList(para.split(";"));
            List<String> dimvaluemembers = new ArrayList<>(members.size());
            for (Object member : members) {
                if (DatasetSpecialVarHelper.isEqualsCurVar((String) member)) {
                    if (memberMap != null && memberMap.containsKey(dimNumber)) {
                        //暂取第一个
                        dimMember[1] = memberMap.get(dimNumber).iterator().next();
                        dimvaluemembers.add(dimMember[1]);
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else if (DatasetSpecialVarHelper.isContainCurVar((String) member) && DmPeriodAndFyUtil.validCur((String) member)) {
                    //校验维度是否准确
                    if (!Objects.equals(dimMember[0], "FY")
                            && !Objects.equals(dimMember[0], "P")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员“%s” 。", "DataSetTurnFormulaUtil_2", "epm-far-business", new Object[0]), dimMember[0]));
                    }
                    //取偏移量
                    Object off = DmPeriodAndFyUtil.getCurOffset((String) member);
                    if (off instanceof Integer) {
                        offset = off;
                    }

                    if (memberMap != null && memberMap.containsKey(dimMember[0])) {
                        cur = memberMap.get(dimMember[0]).iterator().next();
                        dimvaluemembers.add(DmPeriodAndFyUtil.getPeriodOrFyByOffset(shownumber, dimMember[0], cur, offset));
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else if (DatasetSpecialVarHelper.isEqualsCursVar((String) member)) {
                    if (memberMap != null && memberMap.containsKey(dimNumber)) {
                        Set<String> curs = memberMap.get(dimNumber);
                        dimvaluemembers.addAll(curs);
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else {
                    dimvaluemembers.add((String) member);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(dimMember[0]);
            sb.append(".");
            // More than one resolved member gives "dim.{a;b}"; none gives "dim.$All".
            if (dimvaluemembers.size() > 1) {
                sb.append("{");
                sb.append(Joiner.on(";").join(dimvaluemembers));
                sb.append("}");
            } else if (dimvaluemembers.size() == 1) {
                //候选值加范围
                String member = dimvaluemembers.get(0);
                // If the text after the last '.' is a known range number, the single member is
                // wrapped in braces, like buildExpression's braced form; with no '.', the whole
                // member is tested.
                String lastInfo = member.substring(member.lastIndexOf(".") + 1);
                RangeEnum rangeEnum = RangeEnum.getRangeByNumber(lastInfo);
                if (rangeEnum == null) {
                    sb.append(dimvaluemembers.get(0));
                } else {
                    sb.append("{");
                    sb.append(dimvaluemembers.get(0));
                    sb.append("}");
                }
            } else if (dimvaluemembers.isEmpty()) {
                sb.append("$All");
            }
            dimsList.add(sb.toString());
        }
        String newexpression = Joiner.on(",").join(dimsList);
        return newexpression;
    }


    /**
     * Same as addManageVo but loads the stored dataset first; does nothing when no dataset is
     * found.
     */
    public static void buildManageVo(DatasetDto dto, Long datasetId) {
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        if (Objects.isNull(singleDS)) {
            return;
        }
        addManageVo(dto, singleDS);
    }
}
