/*
 * Gives each variable kind a fixed integer code, from TEXT at 1 to ENUM at 5.
 */
package kd.epm.far.business.far.enums;

public enum VariableTypeEnum {
    TEXT(1),
    NUMBER(2),
    DATE(3),
    DIM(4),
    ENUM(5);

    private int code;

    VariableTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * For example, DIM yields "4".
     */
    public String getStringCode() {
        return String.valueOf(code);
    }
}
