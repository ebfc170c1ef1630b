/*
 * Enum of four report dimension placements, each tied to a string code. The static map, filled
 * once from values(), lets getType turn a code back into its constant and returns null for any
 * unknown code.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.HashMap;
import java.util.Map;

public enum RPTDimType {
    None("0"),    //不使用该维度
    PAGE("1"),    //页
    HIDDEN("2"),  //隐藏
    ROWCOL("3");  //行列轴

    private static Map<String ,RPTDimType> map=new HashMap<>(16);

    static {
        for (RPTDimType value : RPTDimType.values()) {
            map.put(value.getValue(),value);
        }
    }

    public static RPTDimType getType(String s){
        return map.get(s);
    }

    String value;

    private RPTDimType(String value) {
        this.value = value;
    }


    public String getValue() {
        return value;
    }
}
