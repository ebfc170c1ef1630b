/*
 * Extends the formula input with what a multidimensional calculation needs: the cube name, a map
 * from member short codes to full names, a multi-key map for exchange-rate lookup, and accumulated
 * column, currency and investor-organization sets. The add methods accumulate values across calls,
 * and getNumbersAllCols turns the collected short codes into full names through shortNumber2Num.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 公式计算Dto
 */
public class FormulaCalculateInputDto extends FormulaBaseInputDto {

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


    public FormulaCalculateInputDto() {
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
     * Keeps columns in the order they are first added and skips repeats; for example, adding
     * "A","B","A" stores A, B.
     */
    public void addAllCols(String... fields) {
        for (String f : fields) {
            if(!allCols.contains(f)){
                allCols.add(f);
            }
        }
    }

    /**
     * currencys is a HashSet, so repeats are dropped and iteration order is not kept.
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
     * Returns a new array, so changing it does not affect the stored columns.
     */
    public String[] getAllCols() {
        return allCols.toArray(new String[]{});
    }

    public boolean getMemberinAllCols(String number) {
        return this.allCols.contains(number);
    }

    /**
     * 短码转换
     */
    public List<String> getNumbersAllCols(){
        // Requires shortNumber2Num to be set first. Each column maps to its full name, and a code
        // missing from the map gives a null entry in the same position.
        return allCols.stream().map(s->this.shortNumber2Num.get(s)).collect(Collectors.toList());
    }

    /**
     * The Boolean may be null when never set, so unboxing it directly can fail.
     */
    public Boolean getUseEcDcPcStr() {
        return useEcDcPcStr;
    }

    public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
        this.useEcDcPcStr = useEcDcPcStr;
    }
}
