/*
 * Reads and writes t_bcm_upgraderecord, the table that lets FarUpgradeService skip an upgrade
 * already done for a SQL file, and checks table schemas. getNameByTypeClz returns the stored id
 * and file name for a type and class, with id 0 when there is no row. recordInsertOrUpdate uses
 * that id to choose between insert and update. isExistTableAndField guards both of those, and
 * isRolePermTableNew checks a column of a permission table.
 */
package kd.epm.far.business.common.upgrade;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.common.common.BCMConstant;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 升级服务工具类
 */
public class UpgradeServiceHelper {

    private static final String FID = "fid";

    private static final String FSEQ = "fseq";

    private static final String T_BCM_UPGRADE_RECORD = "t_bcm_upgraderecord";

    private static final String F_UPGRADE_TYPE = "fupgradetype";

    private static final String F_UPGRADE_TIME = "fupgradetime";

    private static final String F_UPGRADE_NAME = "fupgradename";

    private static final String F_UPGRADE_CLASS = "fupgradeclass";

    private static final String BCM_UPGRADE_SERVICE_IS_EXIST_TABLE_AND_FIELD = "BcmUpgradeService#isExistTableAndField";

    //没有升级记录时的默认id
    private static final long DFTID = 0L;

    /**
     * Reads only the first row matching both type and class; with no match it returns DFTID paired
     * with an empty name.
     */
    public static Pair<Long, String> getNameByTypeClz(String type, String clzName) {
        String record = "select " + FID + "," + F_UPGRADE_NAME + " from " + T_BCM_UPGRADE_RECORD + " where " + F_UPGRADE_TYPE + "=? and " + F_UPGRADE_CLASS + "=?";
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(": " + F_UPGRADE_TYPE, 12, type), new SqlParameter(": " + F_UPGRADE_CLASS, 12, clzName)};
        Pair<Long, String> recorded = DB.query(BCMConstant.DBROUTE, record, params, rs -> {
            if (rs.next()) {
                return Pair.onePair(rs.getLong(FID), rs.getString(F_UPGRADE_NAME));
            } else {
                return Pair.onePair(DFTID, "");
            }
        });
        return recorded;
    }

    public static void recordInsertOrUpdate(Long fid, String type, String name, String clzName) {

        // DFTID means no record was found, so a new row gets a fresh global id; otherwise the
        // existing row's file name and time are overwritten. Both paths stamp the time with
        // TimeServiceHelper.now().
        if (Objects.equals(DFTID, fid)) {
            String sqlInsert = "insert into t_bcm_upgraderecord(fid,fupgradetype,fupgradetime,fupgradename,fupgradeclass) values(?,?,?,?,?)";
            DB.update(BCMConstant.DBROUTE, sqlInsert, new Object[]{GlobalIdUtil.genGlobalLongId(), type, TimeServiceHelper.now(), name, clzName});
        } else {
            String sqlUpdate = "update t_bcm_upgraderecord set fupgradename=?,fupgradetime=? where fid=?";
            DB.update(BCMConstant.DBROUTE, sqlUpdate, new Object[]{name, TimeServiceHelper.now(), fid});
        }
    }


    public static Boolean isRolePermTableNew() {
        // 此处判断froleid字段存在与否来确定是新的表结构
        String existSql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('froleid')";
        // ResultSet::next yields true when the metadata view returns at least one row for that
        // column; this query runs on the basedata route rather than bcm.
        return DB.query(DBRoute.basedata, existSql, ResultSet::next);
    }

    public static boolean isExistTableAndField() {
        // The result is kept in ThreadCache, so within one thread the column list is fetched once.
        // It is true only when the record table has all five listed columns.
        return (Boolean) ((Boolean) ThreadCache.get(CacheKey.PrefixString + "BcmUpgradeService#isExistTableAndField", () -> {
            return Lists.newArrayList(DB.getColumnNames(DBRoute.of("bcm"), "t_bcm_upgraderecord")).containsAll(Lists.newArrayList(new String[]{"fid", "fupgradetype", "fupgradetime", "fupgradename", "fupgradeclass"}));
        }));
    }
}
