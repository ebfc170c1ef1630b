/*
 * Maps each data model type to an index code, a multilingual display label, a dotted number and a
 * short number, and resolves a constant from any of those three codes. Lookups walk values() in
 * declaration order and throw KDBizException with a localized message when nothing matches, so
 * callers never receive null.
 */
package kd.epm.far.business.epm.enums;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 数据模型类型
 */
public enum VoucherModelTypeEnum {
    Table("1", new MultiLangEnumBridge( "数据表","VoucherModelTypeEnum_0","epm-far-business"), "DataModel.Table","Table"),
    Entity("2", new MultiLangEnumBridge( "实体","VoucherModelTypeEnum_1","epm-far-business"), "DataModel.Entity","Entity"),
    Query("3", new MultiLangEnumBridge( "视图","VoucherModelTypeEnum_2","epm-far-business"), "DataModel.Query","Query"),
    Struct("4", new MultiLangEnumBridge( "数据结构","VoucherModelTypeEnum_3","epm-far-business"), "DataModel.Struct","Struct")
    ;

    /**
     * Index codes run "1" to "4" in declaration order and are compared exactly by getByIndex.
     */
    private String index;
    private MultiLangEnumBridge bridge;
    private String number;
    private String shortNumber;

    VoucherModelTypeEnum(String index, MultiLangEnumBridge bridge, String number,String shortNumber) {
        this.bridge = bridge;
        this.index = index;
        this.number = number;
        this.shortNumber = shortNumber;
    }


    /**
     * Compares case-insensitively, so "table" and "TABLE" both return Table; a null argument never
     * matches, because equalsIgnoreCase returns false for null, and the call ends in the
     * exception.
     */
    public static VoucherModelTypeEnum getByShortNumber(String shortNumber) {
        for (VoucherModelTypeEnum value : values()) {
            if(value.shortNumber.equalsIgnoreCase(shortNumber)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未知的EPM数据查询类型。", "VoucherModelTypeEnum_4", "epm-far-business"));
    }

    /**
     * Matches the dotted form such as "DataModel.Query" ignoring case; a bare "Query" matches
     * nothing here and throws, because only getByShortNumber accepts it.
     */
    public static VoucherModelTypeEnum getByNumber(String number) {
        for (VoucherModelTypeEnum value : values()) {
            if(value.number.equalsIgnoreCase(number)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未知的EPM数据查询类型。", "VoucherModelTypeEnum_4", "epm-far-business"));
    }

    /**
     * Objects.equals lets a null index be compared without a NullPointerException, but no constant
     * has a null index, so null still ends in the exception.
     */
    public static VoucherModelTypeEnum getByIndex(String index) {
        for (VoucherModelTypeEnum value : values()) {
            if(Objects.equals(value.index,index)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未知的EPM数据查询类型。", "VoucherModelTypeEnum_4", "epm-far-business"));
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getNumber() {
        return number;
    }
}
