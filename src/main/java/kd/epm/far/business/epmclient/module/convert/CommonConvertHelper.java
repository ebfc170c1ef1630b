/*
 * Provides static two-way conversions between middle-layer node objects and client-side module
 * properties, used by module converters such as ComboChartModuleConvert. Most conversions come as
 * overload pairs: one takes a middle enum or node and returns an int code or client property, and
 * the other takes the int code back; each falls back to a fixed default for null or unmatched
 * input. getDataSet and getDataSetNode convert a whole dataset, including its filters, variables
 * and dimension members, through private helpers. getBaseModule, getModuleInfoNode and getDataSet
 * may read module-repository or dataset records from cache through BusinessDataServiceHelper. The
 * class holds no state.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.dto.ReportInfoShareModule;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetDimParamNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetFilterItemNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetFormulaNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetVarParamNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableColumnNode;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.property.DataSetFilter;
import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;
import kd.epm.far.business.epmclient.module.dto.property.ModuleDimMember;
import kd.epm.far.business.epmclient.module.dto.property.NumberFormat;
import kd.epm.far.business.far.enums.SortEnum;
import kd.epm.far.common.common.LanguageHelper;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * @desc: 报表
 */
public class CommonConvertHelper {

    /**
     * The private constructor prevents instantiation; every member is static.
     */
    private CommonConvertHelper() {
    }

    /**
     * 获取模型基础信息
     *
     * @param moduleType 模块类型
     * @param module 模块信息
     * @param input 入参
     * @return 模型基础信息
     */
    public static BaseModule getBaseModule(ModuleEnum moduleType, InfoNode module, MiddleModuleInput input) {
        BaseModule baseModule = new BaseModule();
        // module is dereferenced, so it must be non-null; the key is set only when the id is
        // present, and is the id's string form.
        if (module.id != null) {
            baseModule.setKey(module.id.toString());
        }
        baseModule.setName(module.name);
        // The enum's type string is parsed as an int, so a non-numeric type would throw
        // NumberFormatException.
        baseModule.setType(Integer.parseInt(moduleType.getType()));

        // Only a positive module id triggers the cached lookup; copyFrom is read from the
        // repository record's copyfrom reference and is left unset when there is no id or no
        // record.
        if (input.getModuleId() > 0) {
            DynamicObject dyModule = BusinessDataServiceHelper.loadSingleFromCache(input.getModuleId(), "fidm_modulerepository");
            if (dyModule != null) {
                baseModule.setCopyFrom(dyModule.getLong("copyfrom.id"));
            }
        }
        return baseModule;
    }

    /**
     * 获取模块信息
     *
     * @param module 模型基础信息
     * @param input 入参
     * @return 模块信息
     */
    public static InfoNode getModuleInfoNode(BaseModule module, MiddleModuleInput input) {
        // Here the id and number come from the repository record, not from the module's key; with
        // no positive id or no record, only the name is filled in.
        InfoNode infoNode = new InfoNode();
        infoNode.name = module.getName();
        if (input.getModuleId() > 0) {
            DynamicObject dyModule = BusinessDataServiceHelper.loadSingleFromCache(input.getModuleId(), "fidm_modulerepository");
            if (dyModule != null) {
                infoNode.id = dyModule.getLong("id");
                infoNode.number = dyModule.getString("number");
            }
        }
        return infoNode;
    }

    /**
     * 报表信息-数据类型：中台->BCM
     *
     * @param typeEnum 信息枚举
     * @return BCM信息枚举
     */
    public static int getReportInfoType(ReportInfoShareModule.TypeEnum typeEnum) {
        // Null and unlisted constants fall through to 1, the same code as EntityName, so after
        // conversion they cannot be told apart from EntityName.
        if (typeEnum != null) {
            switch (typeEnum) {
                case EntityName:
                    return 1;
                case EntityNumber:
                    return 2;
                case Date:
                    return 3;
                case UserName:
                    return 4;
            }
        }
        return 1;
    }

    /**
     * 报表信息-数据类型：BCM->中台
     *
     * @param dataType BCM信息枚举
     * @return 信息枚举
     */
    public static ReportInfoShareModule.TypeEnum getReportInfoType(int dataType) {
        // Codes outside 1 to 4 map to EntityName, matching the default of the reverse overload.
        switch (dataType) {
            case 1:
                return ReportInfoShareModule.TypeEnum.EntityName;
            case 2:
                return ReportInfoShareModule.TypeEnum.EntityNumber;
            case 3:
                return ReportInfoShareModule.TypeEnum.Date;
            case 4:
                return ReportInfoShareModule.TypeEnum.UserName;
            default:
                return ReportInfoShareModule.TypeEnum.EntityName;
        }
    }

    /**
     * 日期格式：中台->BCM
     *
     * @param format 格式
     * @return 格式类型
     */
    public static int getReportInfoDateFormat(String format) {
        // Switching on a String throws NullPointerException for a null format. Matching is exact
        // and case-sensitive, so "yyyy-mm-dd" gives the default 1, not 2.
        switch (format) {
            case "YYYYMMDD":
                return 1;
            case "YYYY-MM-DD":
                return 2;
            case "YYYY/MM/DD":
                return 3;
            case "YYYY年MM月DD日":
                return 4;
            case "YYYYMM":
                return 5;
            case "YYYY-MM":
                return 6;
            case "YYYY年MM月":
                return 7;
            case "YYYYQ":
                return 8;
            case "YYYY-Q":
                return 9;
            case "YYYY年Q季":
                return 10;
            case "YYYY":
                return 11;
            case "MM":
                return 12;
            default:
                return 1;
        }
    }

    /**
     * 日期格式：BCM->中台
     *
     * @param format 格式
     * @return 格式类型
     */
    public static String getReportInfoDateFormat(int format) {
        // Codes 4, 7 and 10 take their text from LanguageHelper.getChina instead of a literal,
        // while every other code, including unknown ones (which give "YYYYMMDD"), returns a fixed
        // pattern string.
        switch (format) {
            case 1:
                return "YYYYMMDD";
            case 2:
                return "YYYY-MM-DD";
            case 3:
                return "YYYY/MM/DD";
            case 4:
                return LanguageHelper.getChina(LanguageHelper.CNEnum.YearMonthDay);
            case 5:
                return "YYYYMM";
            case 6:
                return "YYYY-MM";
            case 7:
                return LanguageHelper.getChina(LanguageHelper.CNEnum.YearMonth);
            case 8:
                return "YYYYQ";
            case 9:
                return "YYYY-Q";
            case 10:
                return LanguageHelper.getChina(LanguageHelper.CNEnum.YearQuarter);
            case 11:
                return "YYYY";
            case 12:
                return "MM";
            default:
                return "YYYYMMDD";
        }
    }

    /**
     * 中台数据集-数据集配置
     *
     * @param datasetNode 数据集节点
     * @return 数据集配置
     */
    public static DataSetProperty getDataSet(DatasetNode datasetNode) {
        DataSetProperty dataSet = new DataSetProperty();
        // A null node yields an empty DataSetProperty with only default values.
        if (datasetNode != null) {
            // id
            if (StringUtils.isNotEmpty(datasetNode.id)) {
                // The id is converted only when present, so a blank id leaves the property's
                // default id in place.
                dataSet.setId(LongUtil.toLong(datasetNode.id));
            }

            // When the node has no type, the type is read from the cached dataset record, using
            // whatever id was set just above; if no record is found, the type stays at its
            // default.
            if (StringUtils.isEmpty(datasetNode.type)) {
                //类型没有，从数据库取
                DynamicObject dyDs = BusinessDataServiceHelper.loadSingleFromCache(dataSet.getId(), "fidm_dataset");
                if (dyDs != null) {
                    dataSet.setType(dyDs.getInt("type"));
                }
            } else {
                //有类型，取这个值
                dataSet.setType(Integer.parseInt(datasetNode.type));
            }

            // 公式
            if (datasetNode.formula != null && StringUtils.isNotEmpty(datasetNode.formula.id)) {
                // The formula's id becomes the multi-value id; a missing formula or blank id
                // leaves it unset.
                dataSet.setMultiValueId(LongUtil.toLong(datasetNode.formula.id));
            }
            // 筛选项
            dataSet.setFilters(getDataSetFilters(datasetNode.datesetFilterItems));
            // 变量
            dataSet.setVariables(getDataSetVariables(datasetNode.varParams));
            // 维度成员
            dataSet.setDimMembers(getDataSetDimMembers(datasetNode.dimParams));
        }
        return dataSet;
    }

    /**
     * 中台数据集-数据集筛选项
     *
     * @param filterItemNodes 筛选节点
     * @return 筛选项
     */
    private static List<DataSetFilter> getDataSetFilters(List<DatasetFilterItemNode> filterItemNodes) {
        // A null list gives an empty list, as in the two helpers below, so getDataSet never stores
        // null for filters, variables or dimension members.
        if (filterItemNodes == null) {
            return new ArrayList<>(0);
        }
        List<DataSetFilter> filters = new ArrayList<>(filterItemNodes.size());
        for (DatasetFilterItemNode itemNode : filterItemNodes) {
            DataSetFilter filter = new DataSetFilter();
            // 取number
            filter.setField(itemNode.getDimensionNumber());
            // 比较
            filter.setCompare(itemNode.getCondition());
            // 值
            filter.setValue(itemNode.getValue());

            // 维度成员
            ModuleDimMember dimMember = new ModuleDimMember();
            // The dimension id and member id are each copied only when non-null, so a filter with
            // neither still carries an empty ModuleDimMember.
            if (itemNode.getDimensionId() != null) {
                dimMember.setDimensionId(itemNode.getDimensionId());
            }
            if (itemNode.getMemberId() != null) {
                Map<Long, Integer> members = new HashMap<>(1);
                // A filter holds at most one member, stored with the RangeEnum.VALUE_10 range
                // value; getDataSetNode reads back only the first key, so this single entry
                // survives a round trip.
                members.put(itemNode.getMemberId(), RangeEnum.VALUE_10.getValue());
                dimMember.setMembers(members);
            }
            filter.setDimMemberValue(dimMember);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * 中台数据集-数据集变量
     *
     * @param varParamNodes 变量节点
     * @return 变量
     */
    private static Map<String, String> getDataSetVariables(List<DatasetVarParamNode> varParamNodes) {
        if (varParamNodes == null) {
            return new HashMap<>(0);
        }
        Map<String, String> vars = new HashMap<>(varParamNodes.size());
        for (DatasetVarParamNode varParamNode : varParamNodes) {
            // Variables with the same number overwrite earlier ones, so only the last value for
            // each number is kept, and HashMap does not keep the list order.
            vars.put(varParamNode.number, varParamNode.modifyvalue);
        }
        return vars;
    }

    /**
     * 中台数据集-数据集维度成员
     *
     * @param dimParamNodes 维度成员节点
     * @return 维度成员
     */
    private static List<ModuleDimMember> getDataSetDimMembers(List<DatasetDimParamNode> dimParamNodes) {
        if (dimParamNodes == null) {
            return new ArrayList<>(0);
        }
        List<ModuleDimMember> dimMembers = new ArrayList<>(dimParamNodes.size());
        for (DatasetDimParamNode dimParamNode : dimParamNodes) {
            ModuleDimMember dimMember = new ModuleDimMember();
            if (StringUtils.isNotEmpty(dimParamNode.id)) {
                dimMember.setDimensionId(LongUtil.toLong(dimParamNode.id));
            }
            // The member list is iterated with no null check, so each dimension node must have a
            // non-null member list.
            List<DatasetDimParamNode.DimParamMember> dimParamMembers = dimParamNode.getMembers();
            Map<Long, Integer> members = new HashMap<>(dimParamMembers.size());
            for (DatasetDimParamNode.DimParamMember dimParamMember : dimParamMembers) {
                // Members with a blank id are skipped, and duplicate ids collapse into one key,
                // all with the RangeEnum.VALUE_10 range value.
                if (StringUtils.isNotEmpty(dimParamMember.id)) {
                    members.put(LongUtil.toLong(dimParamMember.id), RangeEnum.VALUE_10.getValue());
                }
            }
            dimMember.setMembers(members);
            dimMembers.add(dimMember);
        }
        return dimMembers;
    }

    /**
     * 中台数据集-数据集
     *
     * @param dataSet 数据集配置
     * @return 数据集节点
     */
    public static DatasetNode getDataSetNode(DataSetProperty dataSet) {
        DatasetNode datasetNode = new DatasetNode();
        // dataSet and its filter, variable and dimension-member collections are dereferenced, so
        // none may be null; getDataSet always fills those collections.
        datasetNode.id = StringUtils.getStringValue(dataSet.getId());
        datasetNode.type = StringUtils.getStringValue(dataSet.getType());
        // 公式
        datasetNode.formula = new DatasetFormulaNode(dataSet.getMultiValueId());
        // 筛选项
        datasetNode.datesetFilterItems = new ArrayList<>(dataSet.getFilters().size());
        for (DataSetFilter filter : dataSet.getFilters()) {
            DatasetFilterItemNode filterItemNode = new DatasetFilterItemNode();
            filterItemNode.setDimensionNumber(filter.getField());
            filterItemNode.setCondition(filter.getCompare());
            filterItemNode.setValue(filter.getValue());

            ModuleDimMember dimMember = filter.getDimMemberValue();
            if (dimMember != null) {
                filterItemNode.setDimensionId(dimMember.getDimensionId());
                // Property-type members give only a dimension id. Otherwise the first key of the
                // member map becomes the member id; with several members in a HashMap, which one
                // comes first is not fixed by insertion order.
                if (!dimMember.getIsProperty() && dimMember.getMembers() != null && !dimMember.getMembers().isEmpty()) {
                    filterItemNode.setMemberId(dimMember.getMembers().keySet().iterator().next());
                }
            }
            datasetNode.datesetFilterItems.add(filterItemNode);
        }
        // 变量
        datasetNode.varParams = new ArrayList<>(dataSet.getVariables().size());
        // Variable nodes follow the map's iteration order, not any order they had in the source
        // nodes.
        dataSet.getVariables().forEach((k, v) -> {
            DatasetVarParamNode varParamNode = new DatasetVarParamNode();
            varParamNode.number = k;
            varParamNode.modifyvalue = v;
            datasetNode.varParams.add(varParamNode);
        });
        // 维度成员
        datasetNode.dimParams = new ArrayList<>(dataSet.getDimMembers().size());
        for (ModuleDimMember dimMember : dataSet.getDimMembers()) {
            // Dimension members flagged as properties are dropped entirely. For the rest, only
            // member ids are kept and their range values are discarded, so a range other than
            // VALUE_10 becomes VALUE_10 after a round trip.
            if (!dimMember.getIsProperty()) {
                DatasetDimParamNode dimParamNode = new DatasetDimParamNode();
                dimParamNode.id = StringUtils.getStringValue(dimMember.getDimensionId());
                dimParamNode.members = new ArrayList<>(dimMember.getMembers().size());
                dimMember.getMembers().forEach((k, v) -> dimParamNode.members.add(new DatasetDimParamNode.DimParamMember(k)));
                datasetNode.dimParams.add(dimParamNode);
            }
        }
        return datasetNode;
    }

    /**
     * BCM样式-数值格式
     *
     * @param dataFormatNode 数值格式
     * @return 数值格式
     */
    public static NumberFormat getNumberFormat(DataFormatNode dataFormatNode) {
        NumberFormat numberFormat = new NumberFormat();
        // A null node yields a NumberFormat with defaults only.
        if (dataFormatNode != null) {
            numberFormat.setDataType(getDataType(dataFormatNode.dataType));
            if (dataFormatNode.unit != null) {
                // The unit enum's type string is parsed as the money-unit int; a null unit leaves
                // the money unit at its default.
                numberFormat.setMoneyUnit(Integer.parseInt(dataFormatNode.unit.getType()));
            }
            numberFormat.setCurrencySymbol(dataFormatNode.currencysign);
            numberFormat.setDecimalCount(dataFormatNode.decimalPlace);
            numberFormat.setIsThousandth(dataFormatNode.thousandth);
        }
        return numberFormat;
    }

    /**
     * 中台样式-数值格式
     *
     * @param numberFormat 数值格式
     * @return 数值格式
     */
    public static DataFormatNode getDataFormatNode(NumberFormat numberFormat) {
        DataFormatNode dataFormatNode = new DataFormatNode();
        // visible is always set to true, whatever the source.
        dataFormatNode.visible = true;
        dataFormatNode.dataType = getDataType(numberFormat.getDataType());
        // The unit is looked up by the money unit's string form, the inverse of the parse in
        // getNumberFormat.
        dataFormatNode.unit = DataPatternEnum.getDataPatternByType(StringUtils.getStringValue(numberFormat.getMoneyUnit()));
        dataFormatNode.currencysign = numberFormat.getCurrencySymbol();
        dataFormatNode.decimalPlace = numberFormat.getDecimalCount();
        dataFormatNode.thousandth = numberFormat.getIsThousandth();
        return dataFormatNode;
    }

    /**
     * 数值-格式：中台->BCM
     *
     * @param dataTypeEnum 格式枚举
     * @return Excel格式AnalyzeNumberType
     */
    public static int getDataType(DataFormatNode.DataTypeEnum dataTypeEnum) {
        // Null and unlisted constants return 1, the same code as Number.
        if (dataTypeEnum != null) {
            switch (dataTypeEnum) {
                case Number:
                    return 1;
                case Currency:
                    return 2;
                case Percent:
                    return 3;
            }
        }
        return 1;
    }

    /**
     * 数值-格式：BCM->中台
     *
     * @param dataType Excel格式AnalyzeNumberType
     * @return 格式枚举
     */
    public static DataFormatNode.DataTypeEnum getDataType(int dataType) {
        // Codes other than 1 to 3 map to Number.
        switch (dataType) {
            case 1:
                return DataFormatNode.DataTypeEnum.Number;
            case 2:
                return DataFormatNode.DataTypeEnum.Currency;
            case 3:
                return DataFormatNode.DataTypeEnum.Percent;
            default:
                return DataFormatNode.DataTypeEnum.Number;
        }
    }

    /**
     * 列字段属性-列类型：中台->BCM
     *
     * @param colTypeEnum 列字段类型枚举
     * @return 列字段类型
     */
    public static int getTableColumnType(TableColumnNode.ColTypeEnum colTypeEnum) {
        // Null and unlisted constants return 1, the same code as Text.
        if (colTypeEnum != null) {
            switch (colTypeEnum) {
                case Text:
                    return 1;
                case Number:
                    return 2;
            }
        }
        return 1;
    }

    /**
     * 列字段属性-列类型：BCM->中台
     *
     * @param columnType 列字段类型
     * @return 列字段类型枚举
     */
    public static TableColumnNode.ColTypeEnum getTableColumnType(int columnType) {
        // Codes other than 1 and 2 map to Text.
        switch (columnType) {
            case 1:
                return TableColumnNode.ColTypeEnum.Text;
            case 2:
                return TableColumnNode.ColTypeEnum.Number;
            default:
                return TableColumnNode.ColTypeEnum.Text;
        }
    }

    /**
     * 排序-排序类型：中台->BCM
     *
     * @param sortNode 排序
     * @return 排序类型
     */
    public static int getSortType(SortNode sortNode) {
        // A null node or type returns 0, and a custom sort also returns 0 unless it has a custom
        // value. For example, custom with "A,B" gives 5, but custom with "" gives 0, the same as
        // no sort at all.
        if (sortNode != null && sortNode.type != null) {
            switch (sortNode.type) {
                case NAME_ASC:
                    return 1;
                case NAME_DESC:
                    return 2;
                case MONEY_ASC:
                    return 3;
                case MONEY_DESC:
                    return 4;
                case custom:
                    return StringUtils.isEmpty(sortNode.customValue) ? 0 : 5;
            }
        }
        return 0;
    }

    /**
     * 排序-排序类型：BCM->中台
     *
     * @param sortType 排序类型
     * @return 排序
     */
    public static SortEnum getSortType(int sortType) {
        // Codes 0, 5 and any unknown value all map to custom, so only codes 1 to 4 map to distinct
        // constants. Round trip: 0 becomes custom, which getSortType(SortNode) turns back into 0
        // when customValue is empty.
        switch (sortType) {
            case 1:
                return SortEnum.NAME_ASC;
            case 2:
                return SortEnum.NAME_DESC;
            case 3:
                return SortEnum.MONEY_ASC;
            case 4:
                return SortEnum.MONEY_DESC;
            case 0:
            case 5:
                return SortEnum.custom;
            default:
                return SortEnum.custom;
        }
    }

    /**
     * BCM样式-货币单位：中台->BCM
     *
     * @param unitEnum 单位
     * @return 货币单位
     */
    public static int getMoneyUnit(BCMSectionShareModule.StyleNode.UnitEnum unitEnum) {
        // Null and unlisted constants return 0, the same code as Default.
        if (unitEnum != null) {
            switch (unitEnum) {
                case Default:
                    return 0;
                case YUAN:
                    return 1;
                case THOUSAND_YUAN:
                    return 2;
                case TEN_THOUSAND_YUAN:
                    return 3;
                case MILLION_YUAN:
                    return 4;
                case BILLION_YUAN:
                    return 5;
            }
        }
        return 0;
    }

    /**
     * BCM样式-货币单位：BCM->中台
     *
     * @param moneyUnit 货币单位
     * @return 单位
     */
    public static BCMSectionShareModule.StyleNode.UnitEnum getMoneyUnit(int moneyUnit) {
        // Codes outside 0 to 5 map to Default.
        switch (moneyUnit) {
            case 0:
                return BCMSectionShareModule.StyleNode.UnitEnum.Default;
            case 1:
                return BCMSectionShareModule.StyleNode.UnitEnum.YUAN;
            case 2:
                return BCMSectionShareModule.StyleNode.UnitEnum.THOUSAND_YUAN;
            case 3:
                return BCMSectionShareModule.StyleNode.UnitEnum.TEN_THOUSAND_YUAN;
            case 4:
                return BCMSectionShareModule.StyleNode.UnitEnum.MILLION_YUAN;
            case 5:
                return BCMSectionShareModule.StyleNode.UnitEnum.BILLION_YUAN;
            default:
                return BCMSectionShareModule.StyleNode.UnitEnum.Default;
        }
    }

    /**
     * 饼图类型：中台->BCM
     *
     * @param typeEnum 饼图类型枚举
     * @return 模块类型
     */
    public static ModuleEnum getChartModuleType(PieShareModule.TypeEnum typeEnum) {
        // Null and unlisted constants give PIE.
        if (typeEnum != null) {
            switch (typeEnum) {
                case PIE:
                    return ModuleEnum.PIE;
                case DOUGHNUT:
                    return ModuleEnum.DOUGHNUT;
            }
        }
        return ModuleEnum.PIE;
    }

    /**
     * 饼图类型：BCM->中台
     *
     * @param type 模块类型
     * @return 饼图类型枚举
     */
    public static PieShareModule.TypeEnum getChartModuleType(int type) {
        // The int code is turned into its string form and resolved through
        // ModuleEnum.getModuleByType; an unknown code or a non-pie module type gives PIE.
        ModuleEnum typeEnum = ModuleEnum.getModuleByType(StringUtils.getStringValue(type));
        if (typeEnum != null) {
            switch (typeEnum) {
                case PIE:
                    return PieShareModule.TypeEnum.PIE;
                case DOUGHNUT:
                    return PieShareModule.TypeEnum.DOUGHNUT;
            }
        }
        return PieShareModule.TypeEnum.PIE;
    }

    /**
     * 折线图类型：中台->BCM
     *
     * @param typeEnum   折线图类型枚举
     * @param defaultType 默认模块类型
     * @return 模块类型
     */
    public static ModuleEnum getChartModuleType(LineShareModule.TypeEnum typeEnum, ModuleEnum defaultType) {
        // Each of the eight middle line types maps to one module type, for example BAR to
        // STACKED_COLUMNAR and POLYLINE_STACK to LINE_STACKED_COLUMNAR. A null or unlisted type
        // returns the caller's default, such as LINE_STACKED_COLUMNAR from
        // ComboChartModuleConvert.
        if (typeEnum != null) {
            switch (typeEnum) {
                case LINE:
                    return ModuleEnum.LINE;
                case AREA:
                    return ModuleEnum.AREA;
                case BAR:
                    return ModuleEnum.STACKED_COLUMNAR;
                case BAR_AREA:
                    return ModuleEnum.CLUSTERED_COLUMNAR;
                case AREATA_BAR:
                    return ModuleEnum.CLUSTERED_BAR;
                case STACKED_BAR:
                    return ModuleEnum.STACKED_BAR;
                case POLYLINE_STACK:
                    return ModuleEnum.LINE_STACKED_COLUMNAR;
                case POLYLINE_AREA:
                    return ModuleEnum.LINE_CLUSTERED_COLUMNAR;
            }
        }
        return defaultType;
    }

    /**
     * 折线图类型：BCM->中台
     *
     * @param type        模块类型
     * @param defaultType 默认折线图类型
     * @return 折线图类型枚举
     */
    public static LineShareModule.TypeEnum getChartModuleType(int type, LineShareModule.TypeEnum defaultType) {
        // This is the exact inverse of the overload above, so the two switch statements must be
        // kept in step. A module type outside those eight pairs, such as a PIE code, or an unknown
        // code returns defaultType.
        ModuleEnum typeEnum = ModuleEnum.getModuleByType(StringUtils.getStringValue(type));
        if (typeEnum != null) {
            switch (typeEnum) {
                case LINE:
                    return LineShareModule.TypeEnum.LINE;
                case AREA:
                    return LineShareModule.TypeEnum.AREA;
                case STACKED_COLUMNAR:
                    return LineShareModule.TypeEnum.BAR;
                case CLUSTERED_COLUMNAR:
                    return LineShareModule.TypeEnum.BAR_AREA;
                case CLUSTERED_BAR:
                    return LineShareModule.TypeEnum.AREATA_BAR;
                case STACKED_BAR:
                    return LineShareModule.TypeEnum.STACKED_BAR;
                case LINE_STACKED_COLUMNAR:
                    return LineShareModule.TypeEnum.POLYLINE_STACK;
                case LINE_CLUSTERED_COLUMNAR:
                    return LineShareModule.TypeEnum.POLYLINE_AREA;
            }
        }
        return defaultType;
    }
}
