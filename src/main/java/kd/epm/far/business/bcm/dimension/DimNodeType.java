/*
 * Maps dimension node kinds to the string codes "1", "2" and "3" and back.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.HashMap;
import java.util.Map;

public enum DimNodeType {
    STORE("1"),
    SHARE_E("2"),
    SHARE_V("3");

    /**
     * Reverse index from code to constant, filled once in the static block.
     */
    private static Map<String, DimNodeType> map = new HashMap<>(16);


    static {
        for (DimNodeType value : DimNodeType.values()) {
            map.put(value.getValue(), value);
        }
    }

    String value;

    DimNodeType(String value) {
        this.value = value;
    }

    /**
     * Returns null for any code other than the three defined.
     */
    public static DimNodeType getType(String s) {
        return map.get(s);
    }

    public String getValue() {
        return value;
    }
}
