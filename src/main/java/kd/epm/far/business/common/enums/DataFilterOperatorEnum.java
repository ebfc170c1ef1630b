/*
 * Lists the comparison operators for data filters, each pairing a localized label with an operator
 * string such as ">=" or "is not null"; getItems offers all of them as combo items and getDimItems
 * offers only equals and not_equals.
 */
package kd.epm.far.business.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DataFilterOperatorEnum {

    equals(new MultiLangEnumBridge("等于", "DataFilterOperatorEnum_0", "epm-far-business"),
            "="),

    not_equals(new MultiLangEnumBridge("不等于", "DataFilterOperatorEnum_1", "epm-far-business"),
            "!="),

    large_than(new MultiLangEnumBridge("大于", "DataFilterOperatorEnum_2", "epm-far-business"),
            ">"),

    large_equals(new MultiLangEnumBridge("大于等于", "DataFilterOperatorEnum_3", "epm-far-business"),
            ">="),

    less_than(new MultiLangEnumBridge("小于", "DataFilterOperatorEnum_4", "epm-far-business"),
            "<"),

    less_equals(new MultiLangEnumBridge("小于等于", "DataFilterOperatorEnum_5", "epm-far-business"),
            "<="),

    is_null(new MultiLangEnumBridge("为空", "DataFilterOperatorEnum_6", "epm-far-business"),
            "is null"),

    not_null(new MultiLangEnumBridge("不为空", "DataFilterOperatorEnum_7", "epm-far-business"),
            "is not null");

    /**
     * Operator text stored as the combo value and matched by getByType, for example "!=" for
     * not_equals.
     */
    private final String type;
    private final MultiLangEnumBridge nameBridge;

    private DataFilterOperatorEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    /**
     * Exact match on the operator text, so "<=" finds less_equals while "<= " or null gives null.
     */
    public static DataFilterOperatorEnum getByType(String type) {
        for (DataFilterOperatorEnum value : DataFilterOperatorEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Eight items in declaration order, each captioned with the localized name and valued with the
     * operator text; the list starts at capacity 2 and grows.
     */
    public static List<ComboItem> getItems() {
        List<ComboItem> list = new ArrayList<ComboItem>(2);
        for (DataFilterOperatorEnum value : DataFilterOperatorEnum.values()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.type);
            list.add(item);
        }

        return list;
    }

    public static List<ComboItem> getDimItems() {
        List<ComboItem> list = new ArrayList<ComboItem>(2);
        // Only these two constants are offered, in this order, so the dimension choice list holds
        // "=" then "!=".
        DataFilterOperatorEnum[] enums = {equals, not_equals};
        for (DataFilterOperatorEnum value : enums) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.type);
            list.add(item);
        }
        return list;
    }

    public String getType() {
        return type;
    }

    /**
     * Resolved through the bridge on each call rather than stored in the enum.
     */
    public String getName() {
        return nameBridge.loadKDString();
    }
}
