/*
 * Sort options for analysis data, by name, by amount or custom. Each pairs a string key with a
 * direction value that callers resolve through getEnumByName.
 */
package kd.epm.far.business.far.enums;

public enum SortEnum {
    /**
     * 按名称
     */
    NAME_ASC("nameAsc",1),
    NAME_DESC("nameDesc",-1),
    /**
     * 按金额
     */
    MONEY_ASC("moneyAsc",1),
    MONEY_DESC("moneyDesc",-1),
    custom("custom",0);

    private String name;
    /**
     * 1 for ascending, -1 for descending, 0 for custom order.
     */
    private int orderBy;

    private SortEnum(String name, int orderBy) {
        this.name = name;
        this.orderBy = orderBy;
    }

    /**
     * Exact, case-sensitive match; an unknown name or null returns null instead of throwing, so
     * callers must check the result.
     */
    public static SortEnum getEnumByName(String name){
        for(SortEnum value : SortEnum.values()){
            if(value.name.equals(name)){
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getOrderBy() {
        return orderBy;
    }
}
