/*
 * Carries the same multidimensional inputs as the plain formula calculation — cube, short-code
 * map, exchange-rate map and the accumulated column, currency and investor-organization sets —
 * plus the context for extending a model. That context is the extension model id, a group type
 * with a group number marking an indicator (E) or a dimension (D), selected extension fields, the
 * current multi-value row as a pair of string arrays, and every dimension short code. Columns keep
 * first-added order without repeats, and getNumbersAllCols resolves them to full names through
 * shortNumber2Num.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.far.common.common.Pair;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 多维扩展公式 Dto
 */
public class FormulaExCalculateInputDto extends FormulaBaseInputDto {

    /**
     * 多维数据库名称 Essb
     */
    private String cube;

    /**
     * 成员简码 -> 成员全名称， number{Essb} -> a!b
     */
    private Map<String,String> shortNumber2Num;

    /**
     * 取汇率 orgMap key org + pcorg+scenario
     */
    private MultiKeyMap orgCurrencymap;

    /**
     * 例如 所有的列值 A!a,A!b,B
     */
    private List<String> allCols = new LinkedList<>();

    /**
     *  是否使用投资方维度，取币种优先
     */
    private Boolean useEcDcPcStr;

    /**
     * 本币币种
     */
    private Set<String> currencys = new HashSet<>(16);

    /**
     * 投资方
     */
    private Set<String> pcorgs = new HashSet<>(16);

    /**
     * 公式，规则扩展
     */
    private Long extendsModelId;

    /**
     * 根据类型 区分 是维度还是指标在系统中的 编码；
     */
    private String groupType;
    /**
     * 根据类型 区分 是维度编码还是指标编码； 维度，指标 编码
     *     E:指标, D:维度
     */
    private String groupNumber;

    /**
     * 自定义->多维：所选的扩展字段FIELDS 集合
     */
    private List<String> extfields;

    /**
     * 多值数据集上下文
     */
    private Pair<String[],String[]> multiRow;

    /**
     * 所有的维度短码
     */
    private String[] allDimShortNumber;


    public FormulaExCalculateInputDto() {
        super();
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public Map<String, String> getShortNumber2Num() {
        return shortNumber2Num;
    }

    public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
        this.shortNumber2Num = shortNumber2Num;
    }

    public MultiKeyMap getOrgCurrencymap() {
        return orgCurrencymap;
    }

    public void setOrgCurrencymap(MultiKeyMap orgCurrencymap) {
        this.orgCurrencymap = orgCurrencymap;
    }

    /**
     * Adds only columns not already present, in call order; "A!a","B","A!a" stores A!a and B.
     */
    public void addAllCols(String... fields) {
        for (String f : fields) {
            if(!allCols.contains(f)){
                allCols.add(f);
            }
        }
    }

    /**
     * The backing HashSet already ignores repeats, so the contains check does not change the
     * result.
     */
    public void addCurrency(String... fields) {
        for (String f : fields) {
            if(!currencys.contains(f)){
                currencys.add(f);
            }
        }
    }

    public Set<String> getCurrencys() {
        return currencys;
    }

    public void addPCOrgs(String... fields) {
        for (String f : fields) {
            if(!pcorgs.contains(f)){
                pcorgs.add(f);
            }
        }
    }

    public Set<String> getPCOrgs() {
        return pcorgs;
    }

    /**
     * Copies the current columns into a new array, leaving the list itself untouched.
     */
    public String[] getAllCols() {
        return allCols.toArray(new String[]{});
    }

    /**
     * Matches the stored short code exactly, as given to addAllCols.
     */
    public boolean getMemberinAllCols(String number) {
        return this.allCols.contains(number);
    }

    /**
     * 短码转换
     */
    public List<String> getNumbersAllCols(){
        // shortNumber2Num must be set before calling. Unknown codes give null entries, and the
        // result keeps the order of allCols.
        return allCols.stream().map(s->this.shortNumber2Num.get(s)).collect(Collectors.toList());
    }

    /**
     * Null means the flag was never set.
     */
    public Boolean getUseEcDcPcStr() {
        return useEcDcPcStr;
    }

    public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
        this.useEcDcPcStr = useEcDcPcStr;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * Read together with groupType: the number names an indicator when the type is E and a
     * dimension when it is D.
     */
    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    /**
     * Returns null until set, unlike the list fields, which start empty.
     */
    public List<String> getExtfields() {
        return extfields;
    }

    public void setExtfields(List<String> extfields) {
        this.extfields = extfields;
    }

    /**
     * Null unless a multi-value dataset calculation supplies its row context.
     */
    public Pair<String[], String[]> getMultiRow() {
        return multiRow;
    }

    public void setMultiRow(Pair<String[], String[]> multiRow) {
        this.multiRow = multiRow;
    }

    /**
     * Returns null until set, and the array is stored without copying.
     */
    public String[] getAllDimShortNumber() {
        return allDimShortNumber;
    }

    public void setAllDimShortNumber(String[] allDimShortNumber) {
        this.allDimShortNumber = allDimShortNumber;
    }
}
