/*
 * Lists data label display options, each with a stored code and localized text. getComboItem turns
 * a chosen subset into drop-down items and always puts the "不显示" option first.
 */
package kd.epm.far.business.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DatalabelEnum {
    NULL("0", new MultiLangEnumBridge("不显示","DatalabelEnum_0","epm-far-business")),
    DISPLAY("1", new MultiLangEnumBridge("显示","DatalabelEnum_1","epm-far-business")),
    BESTFIT("bestFit", new MultiLangEnumBridge("最佳匹配","DatalabelEnum_2","epm-far-business")),
    B("b", new MultiLangEnumBridge("居下","DatalabelEnum_3","epm-far-business")),
    CTR("ctr", new MultiLangEnumBridge("居中","DatalabelEnum_4","epm-far-business")),
    INBASE("inBase", new MultiLangEnumBridge("轴内侧","DatalabelEnum_5","epm-far-business")),
    INEND("inEnd", new MultiLangEnumBridge("居内","DatalabelEnum_6","epm-far-business")),
    L("l", new MultiLangEnumBridge("居左","DatalabelEnum_7","epm-far-business")),
    OUTEND("outEnd", new MultiLangEnumBridge("居外","DatalabelEnum_8","epm-far-business")),
    R("r", new MultiLangEnumBridge("居右","DatalabelEnum_9","epm-far-business")),
    T("t", new MultiLangEnumBridge("居上","DatalabelEnum_10","epm-far-business"));
    private final String number;
    private final MultiLangEnumBridge bridge;

    DatalabelEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Example: getComboItem(L, R) yields items with the codes "0", "l" and "r", in that order.
     * With no arguments it yields only the "0" item. If NULL is also passed as an argument, it
     * appears twice. The capacity e.length + 1 accounts for the leading item.
     */
    public static List<ComboItem> getComboItem(DatalabelEnum... e) {
        List<ComboItem> list = new ArrayList<>(e.length + 1);
        ComboItem cn = new ComboItem(new LocaleString(NULL.getName()), NULL.getNumber());
        list.add(cn);
        for (DatalabelEnum datalabelEnum : e) {
            ComboItem item = new ComboItem(new LocaleString(datalabelEnum.getName()), datalabelEnum.getNumber());
            list.add(item);
        }
        return list;
    }

    /**
     * Loads the text through the bridge on every call instead of keeping it in the constant.
     */
    public String getName() {
       return this.bridge.loadKDString();
    }

    public String getNumber() {
        return number;
    }


}
