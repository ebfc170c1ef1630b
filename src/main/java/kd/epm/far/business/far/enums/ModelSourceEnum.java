/*
 * Lists the model origins, each mapped to a numeric string code from "1" to "4" returned by
 * getType.
 */
package kd.epm.far.business.far.enums;

public enum ModelSourceEnum {

    CM("1"),EB("2"),RPT("3"),SELF("4");

    private String type;

    ModelSourceEnum(String type)
    {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
