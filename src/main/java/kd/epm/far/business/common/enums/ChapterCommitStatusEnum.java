/*
 * Lists chapter commit states with their stored codes "A", "B" and "C" and localized names, and
 * turns them into combo items for selection fields.
 */
package kd.epm.far.business.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum ChapterCommitStatusEnum {

    INIT(new MultiLangEnumBridge("未提交", "ChapterCommitStatusEnum_0", "epm-far-business"),
            "A"),

    COMMIT(new MultiLangEnumBridge("已提交", "ChapterCommitStatusEnum_1", "epm-far-business"),
            "B"),

    SENDBACK(new MultiLangEnumBridge("已打回", "ChapterCommitStatusEnum_2", "epm-far-business"),
            "C");

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    private ChapterCommitStatusEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    /**
     * Exact, untrimmed match on the code; unknown or null input returns null.
     */
    public static ChapterCommitStatusEnum getByType(String type) {
        for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Same lookup as getByType but returns an empty string for an unknown code, so callers can
     * display the result without a null check.
     */
    public static String getNameByType(String type) {
        for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) {
            if (value.getType().equals(type)) {
                return value.getName();
            }
        }

        return "";
    }

    /**
     * Builds one item per constant in declaration order, captioned with the localized name and
     * valued with the code; the initial capacity of 2 only sizes the list, which grows to 3.
     */
    public static List<ComboItem> getItems() {
        List<ComboItem> list = new ArrayList<>(2);
        for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) {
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

    public String getName() {
        return nameBridge.loadKDString();
    }
}
