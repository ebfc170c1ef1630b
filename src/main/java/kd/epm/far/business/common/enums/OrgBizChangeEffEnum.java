package kd.epm.far.business.common.enums;

/**
 * 组织业务变动 生效时点 枚举
 */
public enum OrgBizChangeEffEnum {
    /**
     * 下一天
     */
    NextDay,
    /**
     * 下一月
     */
    NextMonth,
    /**
     * 下一季
     */
    NextQuarter,
    /**
     * 下一年
     */
    NextYear,
    /**
     * 当月
     */
    CurrentMonth;
}
