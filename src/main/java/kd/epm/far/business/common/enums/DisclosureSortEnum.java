/*
 * Lists the sort options by their request name. Each carries an order value: 1 for ascending, -1
 * for descending and 0 for custom. Lookup by name returns null when nothing matches.
 */
package kd.epm.far.business.common.enums;

public enum DisclosureSortEnum {

    /**
     * Name and money sorts share the same order values, so orderBy alone does not tell which field
     * is sorted.
     */
    NAME_ASC("nameAsc",1),
    NAME_DESC("nameDesc",-1),
    MONEY_ASC("moneyAsc",1),
    MONEY_DESC("moneyDesc",-1),
    CUSTOM("custom",0),
    ;

    private String name;
    private int orderBy;

    DisclosureSortEnum(String name, int orderBy) {
        this.name = name;
        this.orderBy = orderBy;
    }

    /**
     * Matches names exactly and case-sensitively. For example, "NameAsc" returns null.
     */
    public static DisclosureSortEnum getEnumByName(String name){
        for (DisclosureSortEnum value : DisclosureSortEnum.values()) {
            if (value.name.equals(name)) {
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
