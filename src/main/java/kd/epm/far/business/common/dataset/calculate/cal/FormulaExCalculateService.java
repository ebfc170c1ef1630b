/*
 * Turns a base formula input into a running entity for extended-model calculation. It copies the
 * request fields, resolves the cube from the model show number, and attaches the extended model
 * and its dimension group. Each comma-separated dim.member item in the content is then checked
 * against the cube's members, collecting entity, currency and process members. When the currency
 * list uses EC, DC or PC, the entity item is rewritten from the currency mapping. Finally the
 * items are reordered by each dimension's sequence, read from a cache shared per cube.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaExCalculateInputDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.other.DmCurrencyUtil;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.enums.DimEntityNumEnum;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

public class FormulaExCalculateService {

    /**
     * Separates a prefix from the organisation number in an entity member; only the text after the
     * first underscore is looked up, so "X_1001" is checked as "1001".
     */
    protected static final String ORG_RELA_SIGN = "_";
    /**
     * 特殊币别成员DC
     */
    protected static final String DC = "DC";

    /**
     * 根据输入参数构建公式运行实体：
     * 获取体系编码、拓展模型及其分组，
     * 校验维度成员，并按照维度顺序排序
     * @param input
     * @return
     */
    public FormulaExCalculateInputDto createFormulaRunningEntity(FormulaBaseInputDto input){
        FormulaExCalculateInputDto formulaInput = new FormulaExCalculateInputDto();
        formulaInput.setUuid(input.getUuid());
        formulaInput.setModelId(input.getModelId());
        formulaInput.setModelShowNumber(input.getModelShowNumber());
        formulaInput.setContent(input.getContent());
        formulaInput.setGroupList(input.getGroupList());
        formulaInput.setOrderList(input.getOrderList());
        formulaInput.setMoneyList(input.getMoneyList());
        formulaInput.setTop(input.getTop());
        formulaInput.setIsAsc(input.getIsAsc());
        formulaInput.setExtendsModelNumber(input.getExtendsModelNumber());
        // Any failure while resolving the show number surfaces as a business exception asking the
        // user to check the formula.
        String cube = getCube(input.getModelShowNumber());
        formulaInput.setCube(cube);

        // Maps dimension short numbers such as E or C to full dimension numbers; the member check
        // ignores items whose dimension is absent from this map.
        Map<String, String> shortNumber2Num = BCMMemberReader.getDimensionShortNumber2NumberMap(cube);

        formulaInput.setShortNumber2Num(shortNumber2Num);

        //获取对应的拓展模型
        DynamicObject extmodel = BCMDataReader.getExtendsModel(input.getModelId(), input.getExtendsModelNumber());
        //获取对应的拓展模型的拓展维配置分组
        DynamicObject groupObj = getExtGroupByNumber(input.getModelId(), extmodel.getString("extendsgroup.number"));

        // The group was looked up by the model id and the group number read from the extended
        // model's extendsgroup reference.
        formulaInput.setExtendsModelId(extmodel.getLong("id"));
        formulaInput.setGroupType(groupObj.getString("grouptype"));
        formulaInput.setGroupNumber(groupObj.getString("number"));

        // Validation runs first because it may replace or append the E item in the content;
        // sorting afterwards puts that rewritten item into dimension order too.
        checkMemberIsExit(formulaInput, shortNumber2Num,cube);
        sortFormulaParamList(formulaInput);
        return formulaInput;
    }

    /**
     * 按照维度顺序，维度和成员排序：
     * @param formulaInput
     */
    private void sortFormulaParamList(FormulaExCalculateInputDto formulaInput){
        Map<String, Integer> dimOrderMap = getMemberShortNum2Dseq(formulaInput.getCube());
        String dimAndMembers  = formulaInput.getContent();
        // Only whole items move; the member list inside each item is kept as written.
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        //按照明细维度顺序排序
        dim2MemList.sort((p1,p2)->{
            String s1 = DatasetExpressionHelper.splitDimAndMemb(p1)[0];
            String s2 = DatasetExpressionHelper.splitDimAndMemb(p2)[0];
            // Orders by the dseq of each item's dimension, and List.sort is stable, so items of
            // the same dimension keep their relative order; e.g. with dseq E=2 and C=5, "C.EC,E.A"
            // becomes "E.A,C.EC".
            return dimOrderMap.get(s1)-dimOrderMap.get(s2);
        });
        //成员顺序不变
        String newContent = String.join(",",dim2MemList);
        formulaInput.setContent(newContent);
    }

    /**
     * 检测维度成员是否存在，
     * 维度存在，成员全部是allxxx也放行。
     * 拓展维字段是bcm_extmodelfield里存在的表字段，或者是维度
     * @param formulaInput
     * @param shortNumber2Num
     * @param cube
     */
    private void checkMemberIsExit(FormulaExCalculateInputDto formulaInput,Map<String, String> shortNumber2Num,String cube) {
        String dimAndMembers = formulaInput.getContent();
        String[] dim2MemArr = dimAndMembers.split(",");
        List<String> allDimShortNumbers = new ArrayList<>(8);
        List<String> entitys = new ArrayList<>(8);
        List<String> currencys = new ArrayList<>(8);
        List<String> processs = new ArrayList<>(8);
        //逐个校验维度成员
        for(String item : dim2MemArr){
            if (StringUtils.isEmpty(item))//跳过空项
                continue;
            String[] splitArr = DatasetExpressionHelper.splitDimAndMemb(item);
            // Items for dimensions unknown to the cube are skipped entirely and are not recorded
            // in the dimension list.
            if (!shortNumber2Num.containsKey(splitArr[0])){
                continue;
            }
            String para = splitArr[1];
            //存在{}的以分号分开的多个成员
            if(splitArr[1].startsWith("{") && splitArr[1].endsWith("}")){
                // Braces enclose several members separated by semicolons, e.g. {A;B} yields A and
                // B; a single member has no braces.
                para = splitArr[1].substring(1,splitArr[1].length()-1);
            }
            List<String> members = Arrays.asList(para.split(";"));
            // The EC/DC/PC flag is matched case-insensitively and only on the C dimension; it
            // later triggers the currency-driven rewrite of entities.
            if ("C".equalsIgnoreCase(splitArr[0]) && members.stream().anyMatch(s -> s.equalsIgnoreCase("ec")
                || s.equalsIgnoreCase(DC) || s.equalsIgnoreCase("pc"))) {
                formulaInput.setUseEcDcPcStr(true);
            }
            for (String member : members) {
                BCMMemberTreeNode membernode = null;
                // For entity members containing the separator, the part after the first underscore
                // is looked up in the entity dimension, while the full member text is what gets
                // collected.
                if ("E".equalsIgnoreCase(splitArr[0]) && member.contains(ORG_RELA_SIGN)) {
                    int index = member.indexOf(ORG_RELA_SIGN);
                    String orgnumber = member.substring( index + 1);
                    membernode = BCMMemberReader.findMemberByNumber(cube,
                            DimEntityNumEnum.ENTITY.getNumber(), orgnumber);
                } else {
                    membernode = BCMMemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0]), member);
                }
                if (membernode == null || membernode == BCMMemberTreeNode.NotFoundTreeNode) {
                    // A member that is not found is accepted only if it is an all-members
                    // variable, which marks the whole dimension as taking all columns; anything
                    // else aborts with an error naming the member.
                    if (DatasetSpecialVarHelper.isEqualsAllVar(member)) {
                        formulaInput.addAllCols(splitArr[0]);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString("成员或者变量%s不存在，请检查公式。",
                                "AbstractFidmExtCalculate_3", "epm-far-business", new Object[0]),member));
                    }
                } else if ("E".equalsIgnoreCase(splitArr[0])) {
                    // Only found members are collected into the entity, currency and process lists
                    // that feed the currency mapping.
                    entitys.add(member);
                } else if ("C".equalsIgnoreCase(splitArr[0])) {
                    currencys.add(member);
                } else if ("BP".equalsIgnoreCase(splitArr[0])) {
                    processs.add(member);
                }
            }
            // The dimension is recorded once per item, so a dimension appearing in two items is
            // listed twice.
            allDimShortNumbers.add(splitArr[0]);
        }
        // The rewrite is skipped when entities are all-members, since there is then no explicit
        // entity list to filter.
        if (formulaInput.getUseEcDcPcStr() == Boolean.TRUE) {
            if (!formulaInput.getMemberinAllCols("E")) {
                // The last argument is true when processes are all-members or no process member
                // was given.
                MultiKeyMap orgCurrencyMap = DmCurrencyUtil.handleECDC(formulaInput.getCube(), entitys, currencys, processs,
                        formulaInput.getMemberinAllCols("BP") || processs.size()==0);
                formulaInput.addCurrency(currencys.toArray(new String[0]));
                // 当币别包含DC，且过程维为全部成员时，直接使用entity
                List<String> validEntitys = currencys.contains(DC) && formulaInput.getMemberinAllCols("BP") == Boolean.TRUE
                        ? entitys : getEntitysFormMap(orgCurrencyMap);
                // The chosen entities replace the E item in the content; the DC test above matches
                // only the upper-case string, and an empty list leaves the content unchanged.
                changeDimParam(formulaInput, "E", validEntitys);
                formulaInput.setOrgCurrencymap(orgCurrencyMap);
            }
        }

        List<String> extdim2MemArr = formulaInput.getMoneyList();
        List<String> extfields = new ArrayList<>(8);
        // Money columns that are dimension short numbers need no check; every other name must
        // exist as a field of this extended model, otherwise an error names it.
        for (String item: extdim2MemArr) {
            if (!shortNumber2Num.containsKey(item)) {
                QFilter fieldFilter = new QFilter("extmodelid", "=", formulaInput.getExtendsModelId()).and(
                        new QFilter("extfield.number", "=", item));
                DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number",
                        new QFilter[]{fieldFilter});
                if (Objects.isNull(fieldCol)) {
                    // 拓展维成员%s不存在，请检查公式。
                    throw new KDBizException(String.format(ResManager.loadKDString("拓展维成员%s不存在，请检查公式。",
                            "AbstractFidmExtCalculate_4", "epm-far-business", new Object[0]),item));
                }
                extfields.add(item);
            }
        }
        formulaInput.setExtfields(extfields);
        // The multi-row pair carries no dimension columns, only the validated extended fields.
        formulaInput.setMultiRow(new Pair<>(new String[0], extfields.toArray(new String[0])));
        formulaInput.setAllDimShortNumber(allDimShortNumbers.toArray(new String[0]));
    }

    private List<String> getEntitysFormMap(MultiKeyMap<String,Object> orgCurrencyMap){
        // The set removes entities repeated across currency keys; e.g. keys (E1,CNY), (E1,USD),
        // (E2,CNY) give E1 and E2, in no fixed order.
        Set<String> entitys = new HashSet<>(orgCurrencyMap.size());
        Iterator<MultiKey<? extends String>> it = orgCurrencyMap.keySet().iterator();
        while (it.hasNext()){
            MultiKey<? extends String> entry = it.next();
            entitys.add(entry.getKey(0));
        }
        return Lists.newArrayList(entitys);
    }

    /**
     * 替换公式中指定维度的成员
     * @param dim
     */
    private void changeDimParam(FormulaExCalculateInputDto formulaInput, String dim, List<String> value) {
        String dimAndMembers = formulaInput.getContent();
        // Nothing is changed when the dimension is empty or no values are given.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(dim) || value.size() == 0) {
            return;
        }
        boolean containBp = false;
        // The builder keeps the "dim." prefix; its length is reset before each rebuild so only the
        // member part is replaced.
        StringBuilder sb = new StringBuilder(dim);
        sb.append(".");
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        for(int i=0;i<dim2MemList.size();i++){
            String s = dim2MemList.get(i);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(s)) {
                continue;
            }
            String[] arrays = DatasetExpressionHelper.splitDimAndMemb(s);
            // Matching against the item's dimension is exact and case-sensitive.
            if (Objects.equals(dim, arrays[0])) {
                containBp = true;
                sb.setLength(dim.length() + 1);
                // One value is written bare and several are wrapped in braces; e.g. [E1,E2] gives
                // E.{E1;E2}.
                if (value.size() == 1) {
                    sb.append(value.get(0));
                } else {
                    sb.append("{");
                    sb.append(String.join(";", value));
                    sb.append("}");
                }
                if (Objects.equals(arrays[1], sb.toString())) {
                    return;
                }
                dim2MemList.set(i,sb.toString());
            }
        }
        // If no item had this dimension, a new one is appended, wrapped in braces even for a
        // single value.
        if(!containBp) {
            sb.append("{");
            sb.append(String.join(";", value));
            sb.append("}");
            dim2MemList.add(sb.toString());
        }
        String newContent  = String.join(",",dim2MemList);
        formulaInput.setContent(newContent);
    }

    private static DynamicObject getExtGroupByNumber(Long modelId, String groupNum){
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", groupNum);
        // Reads the extended-structure group by model id and group number, loading only the id,
        // number, group type and merge flag.
        DynamicObject extGroupObject = BusinessDataServiceHelper.loadSingle("bcm_structofextend","id, number, grouptype, isparticipmerge", new QFilter[]{qfilter});
        return extGroupObject;

    }
    /**
     * 获得体系编码
     *
     * @param showNumber
     * @return
     */
    private String getCube(String showNumber) {
        String cube = "";
        try {
            cube = BCMMemberReader.findModelNumberByShowNum(showNumber);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2", "epm-far-business", new Object[0]));
        }
        return cube;
    }

    private Map<String, Integer> getMemberShortNum2Dseq(String modelNum) {
        // The map is cached under a per-cube key, so later calls for the same cube reuse it
        // without reading bcm_dimension again; it is made unmodifiable because callers share it.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(CacheKey.PrefixString + "dim-snumber-dseq-" + modelNum, () -> {
            Map<String, Integer> cacheMap = new HashMap<>(16);
            BusinessDataServiceHelper.loadFromCache("bcm_dimension", "shortnumber, dseq", new QFilter("model.number",
                            "=", modelNum).toArray())
                    .values()
                    .forEach(e -> {
                        // Keys are dimension short numbers and values their dseq positions, which
                        // the content sort compares.
                        cacheMap.put(e.getString("shortnumber"), e.getInt("dseq"));
                    });
            return Collections.unmodifiableMap(cacheMap);
        });
    }

}
