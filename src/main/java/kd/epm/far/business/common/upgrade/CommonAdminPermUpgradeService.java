/*
 * Brings one application's administrator role in line with the full set of function permission
 * items from the permission model. upgradeStart gathers every entity and permission-item pair from
 * the model and reads the pairs the role already holds from the role permission tables. It then
 * revokes pairs that are held but missing from the model, and grants pairs that are in the model
 * but not held. Both steps go through addOrRemoveRolePerm. Subclasses supply app and appId, which
 * must be set before upgradeStart runs.
 */
package kd.epm.far.business.common.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.perm.BcmPermSingleModel;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 管理员权限初始化
 */
public abstract class CommonAdminPermUpgradeService extends CommonPermItemsUpgradeService {


    private static final String FPERMITEMID = "fpermitemid";
    private static final String FENTITYTYPEID = "fentitytypeid";
    private static final String S_SPLIT = String.valueOf('#');
    /**
     * An expected-size hint for the hash maps only; it does not limit how many items are handled.
     */
    private static final int SIZE = 1000;

    protected ApplicationTypeEnum app;
    protected String appId;

    protected Map<String, Object> upgradeStart() {
        // 获取全部的功能标识
        Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();

        Map<String, Pair<String, String>> file = Maps.newHashMapWithExpectedSize(SIZE);
        // Keys join entity and item with '#' in the same order used for database rows, so the two
        // maps can be matched by key.
        map.entrySet().forEach(t -> t.getValue().forEach(v -> file.put(String.join(S_SPLIT, t.getKey(), v), Pair.onePair(t.getKey(), v))));

        // 查询当前管理员在库表中的功能标识
        Boolean isNewPlatform = UpgradeServiceHelper.isRolePermTableNew();
        String selectSql;
        // The newer layout keeps the role on the detail table itself; the older one reaches the
        // role through a join on fid.
        if (isNewPlatform){
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        } else {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }
        Map<String, Pair<String, String>> dbRes = DB.query(DBRoute.basedata
                , selectSql
                , new Object[]{FarFunPermissionHelper.APP2ADMINROLEID.get(app), appId}
                , rs -> {
                    Map<String, Pair<String, String>> list = Maps.newHashMapWithExpectedSize(SIZE);
                    while (rs.next()) {
                        String fpermitemid = rs.getString(FPERMITEMID);
                        String fentitytypeid = rs.getString(FENTITYTYPEID);
                        // Rows with a blank entity or item are dropped, so they are never revoked.
                        if (!StringUtils.isAnyBlank(fpermitemid, fentitytypeid))
                            list.put(String.join(S_SPLIT, fentitytypeid, fpermitemid), Pair.onePair(fentitytypeid, fpermitemid));
                    }
                    return list;
                });

        // 库中多余的功能标识从管理员移除，缺少的功能标识添加给管理员
        Map<String, List<String>> assignInfo = Maps.newHashMapWithExpectedSize(map.size());
        // Example: the model has A#p1 and A#p2, and the database has A#p2 and A#p3. A#p3 goes into
        // assignInfo for revoking, A#p2 is removed from file, and file is left with A#p1 to grant.
        dbRes.entrySet().forEach(t -> {
            if (Objects.isNull(file.get(t.getKey())))
                assignInfo.computeIfAbsent(t.getValue().p1, k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2);
            else
                file.remove(t.getKey());
        });
        addOrRemoveRolePerm(false, assignInfo, app);
        // assignInfo is reused, so it is cleared to keep the revoked items out of the grant call.
        assignInfo.clear();
        file.entrySet().forEach(t -> assignInfo.computeIfAbsent(t.getValue().p1, k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2));
        addOrRemoveRolePerm(true, assignInfo, app);
        return success();
    }

    /**
     * true grants and false revokes. The item map always goes under this.appId. For CM the same
     * change is repeated once on the RPT administrator role, and that nested call does not recurse
     * because RPT is not CM.
     */
    private void addOrRemoveRolePerm(boolean addOrRemove, Map<String, List<String>> map, ApplicationTypeEnum appPm) {
        Map<String, Map<String, List<String>>> appEntityPermItemMap = ImmutableMap.of(this.appId, map);
        PermissionServiceHelper.roleAssignFuncPerm(FarFunPermissionHelper.APP2ADMINROLEID.get(appPm), appEntityPermItemMap, addOrRemove, new StringBuilder());
        // 同步报表管理员角色权限
        if (Objects.equals(appPm, ApplicationTypeEnum.CM))
            addOrRemoveRolePerm(addOrRemove, map, ApplicationTypeEnum.RPT);
    }
}
