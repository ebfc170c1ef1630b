package kd.epm.far.business.common.enums;

import com.google.common.collect.Sets;

import java.util.Set;

/**
数据集的维度组合索引
1:local cmdim
2:local budgetdim
3:remote cmdim
4:remote budgetdim
5:defaultmetrix
6.local ext metrix member
7.local ext text member
8.remote ext metrix member
9.remote ext text member
 */
public enum FidmDataTypeEnum {
    LCD("LCD","1","local cm dim"),
    LBD("LBD","2","local budget dim"),
    RCD("RCD","3","remote cm dim"),
    RBD("RBD","4","remote budget dim"),
    DM("DM","5","default cm metrix"),
    LEM("LEM","6","local ext metrix member"),
    LET("LET","7","local ext text member"),
    REM("REM","8","remote ext metrix member"),
    RET("RET","9","remote ext text member");


    public final String type;
    public final String index;
    public final String description;

    FidmDataTypeEnum(String type,String index,String description) {
        this.type = type;
        this.index = index;
        this.description = description;
    }

    public String getOIndex(){
        return this.index;
    }

    public String getType(){
        return type;
    }

    /**
     * Returns a new set holding the measure types "DM", "LEM" and "REM" on each call. Callers may
     * modify it.
     */
    public static Set<String> getMeasureList(){
        return Sets.newHashSet(FidmDataTypeEnum.DM.type, FidmDataTypeEnum.LEM.type, FidmDataTypeEnum.REM.type);
    }

    /**
     * 按照系统枚举值的规则获取系统值或外部指标（类型会有重复）
     * @param islocal 本地维度还是远程维度
     * @param isbcm   本地/远程  系统维度/预算维度
     * @param isext   系统维度还是外部维度
     * @param ismetric 外部维度是指标还是文本
     */
    public String getType(Boolean islocal, Boolean isbcm, Boolean isext, Boolean ismetric){
        // Builds a type code from the flags. For example, local + ext + metric gives "LEM", and
        // remote + not ext + bcm gives "RCD". isbcm is ignored when isext is true, and ismetric
        // when it is false. "DM" is never produced. A null flag throws NullPointerException when
        // it is unboxed.
        StringBuilder str = new StringBuilder();
        if (islocal){
            str.append("L");
        }else {
            str.append("R");
        }
        if (isext){
            str.append("E");
            if (ismetric){
                str.append("M");
            }else {
                str.append("T");
            }
        }else {
           if (isbcm){
               str.append("CD");
           }else {
               str.append("BD");
           }
        }
        return str.toString();
    }
}
