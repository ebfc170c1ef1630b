/*
 * Sets the inherited app type to FIDM and the app id before calling the inherited upgradeStart,
 * and returns its result map.
 */
package kd.epm.far.business.common.upgrade;

import java.util.Map;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 *  @Description 升级管理员的方案权限
 */
public class FidmModelPermUpgradeService extends CommonAdminPermUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.FIDM;
        appId = "2IFNVZ0SS0W4";
        return upgradeStart();
    }
}
