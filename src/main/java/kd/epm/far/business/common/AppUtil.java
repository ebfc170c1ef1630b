package kd.epm.far.business.common;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * @Description 应用工具类
 */
public class AppUtil {


    /**
     * 是否是Epm应用应用ID
     *
     * @param appId 应用Id
     * @return true：是 false：否
     */
    public static boolean isEpmAppId(String appId) {
        // A null appId returns false. Otherwise true when it equals the app number of EB, BGMD,
        // BGM, BGC or BGBD.
        if (appId != null && (appId.equals(ApplicationTypeEnum.EB.getAppnum()) || appId.equals(ApplicationTypeEnum.BGMD.getAppnum()) || appId.equals(ApplicationTypeEnum.BGM.getAppnum()) || appId.equals(ApplicationTypeEnum.BGC.getAppnum()) || appId.equals(ApplicationTypeEnum.BGBD.getAppnum()))) {
            return true;
        }
        return false;
    }

    /**
     * 是否是Eb预算管理应用ID
     *
     * @param appId 应用Id
     * @return true：是 false：否
     */
    public static boolean isEb(String appId) {
        // A null appId returns false rather than throwing.
        if (appId != null && appId.equals(ApplicationTypeEnum.EB.getAppnum())) {
            return true;
        }
        return false;
    }

    /**
     * 是否是业务规划应用ID
     *
     * @param appId 应用Id
     * @return true：是 false：否
     */
    public static boolean isBGMD(String appId) {
        if (appId != null && appId.equals(ApplicationTypeEnum.BGMD.getAppnum())) {
            return true;
        }
        return false;
    }
}
