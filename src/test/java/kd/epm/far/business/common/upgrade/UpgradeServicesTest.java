/*
 * Runs disclosure upgrade services through their before and after SQL hooks on the bcm route, then
 * reads the tables they wrote. The first test syncs the FIDM admin role's function grants with the
 * permission item list. It also checks that an upgrade record keyed by the sql file name stops a
 * second run of the same file. The second test checks that dataset source types and thematic
 * analyses are copied from the old tables into the new ones.
 */
package kd.epm.far.business.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.business.common.perm.PermItemConstant;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class UpgradeServicesTest extends FarTestCase {
    /**
     * Used both in the raw role table row and in the perm_rolefunc grant, so the upgrade and the
     * permission queries see the same app.
     */
    private static final String FIDM_APP = "2IFNVZ0SS0W4";

    /**
     * The before hook must succeed; the after hook's result is returned for the caller to check.
     * Only sqlFile varies between calls, and the upgrade record is keyed on it.
     */
    private static UpgradeResult run(FarUpgradeService service, String sqlFile) {
        assertTrue(service.beforeExecuteSqlWithResult("1", "1", "bcm", sqlFile).isSuccess());
        return service.afterExecuteSqlWithResult("1", "1", "bcm", sqlFile);
    }

    /**
     * Collects the first column of each row as a string, in the order the query returns them.
     */
    private static List<String> column(String sql) {
        return DB.query(DBRoute.of("bcm"), sql, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1));
            }
            return out;
        });
    }

    /** A grant the admin role holds: in the role table the upgrade reads and in the grants the permission service answers from. */
    private static void held(String role, String entity, String item) {
        // fid is entity plus item, so each pair gets one row id; the same pair inserted twice
        // would reuse that id.
        DB.execute(DBRoute.basedata, "insert into t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) values (?,?,?,?,?)",
                new Object[]{entity + item, role, FIDM_APP, entity, item});
        save("perm_rolefunc", "role", role, "app", FIDM_APP, "entity", entity, "permitem", item);
    }

    /**
     * Counts matching perm_rolefunc rows. The assertions expect 0 or 1, so a count of 2 would show
     * a duplicated grant.
     */
    private static long grants(String role, String entity, String item) {
        return QueryServiceHelper.query("perm_rolefunc", "id", new QFilter[]{new QFilter("role", "=", role),
                new QFilter("app", "=", FIDM_APP), new QFilter("entity", "=", entity), new QFilter("permitem", "=", item)}).size();
    }

    @Test
    public void syncsAdminRoleWithPermissionItemListOncePerSqlFile() {
        String role = FarFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.FIDM);
        held(role, "fidm_templatelist", PermItemConstant.PERM_QUERY);
        held(role, "fidm_retired", "OLD1");
        // After the first v1 run, the retired OLD1 grant is removed, the kept query grant is not
        // duplicated, and a listed item the role lacked (preview on fidm_dataset_list) is added.
        assertTrue(run(new FidmModelPermUpgradeService(), "v1").isSuccess());
        assertEquals(0, grants(role, "fidm_retired", "OLD1"));
        assertEquals(1, grants(role, "fidm_templatelist", PermItemConstant.PERM_QUERY));
        assertEquals(1, grants(role, "fidm_dataset_list", PermItemConstant.PERM_PREVIEW));
        // The synced role holds 71 grants in all.
        assertEquals(71, QueryServiceHelper.query("perm_rolefunc", "id", new QFilter("role", "=", role).toArray()).size());
        assertEquals("v1", column("select fupgradename from t_bcm_upgraderecord where fupgradeclass = 'FidmModelPermUpgradeService'").get(0));

        // The same sql file does not run the upgrade again; the next one does.
        held(role, "fidm_retired", "OLD2");
        // The record for v1 already exists, so this run changes nothing and OLD2 survives.
        assertTrue(run(new FidmModelPermUpgradeService(), "v1").isSuccess());
        assertEquals(1, grants(role, "fidm_retired", "OLD2"));
        assertTrue(run(new FidmModelPermUpgradeService(), "v2").isSuccess());
        assertEquals(0, grants(role, "fidm_retired", "OLD2"));
        // Only v2 is left in the record table, so a run replaces the earlier record rather than
        // adding a row.
        assertEquals("[v2]", column("select fupgradename from t_bcm_upgraderecord").toString());
    }

    @Test
    public void copiesDatasetSourceTypesAndAnalysesIntoNewTables() {
        DBRoute bcm = DBRoute.of("bcm");
        DB.execute(bcm, "insert into t_fidm_ds (fid, fnumber) values (1, 'DS1'), (2, 'DS2')");
        // Dataset 1's single row has source type 7 and dataset 2's has 1; the copy below must
        // follow fdatasetid, not row order.
        DB.execute(bcm, "insert into t_fidm_ds_single (fid, fdatasetid, fdatasrctype) values (11, 1, '7'), (12, 2, '1')");
        assertTrue(run(new FidmUpDatasetSrcService(), "v1").isSuccess());
        // Each dataset now carries the source type of its single row.
        assertEquals("[7, 1]", column("select fdatasrctype from t_fidm_ds order by fid").toString());

        DB.execute(bcm, "insert into t_far_myanalysis (fid, fnumber, fname, fcreatetime, fmodifytime, fmodelid, fviewdata, fpermclassid)"
                + " values (5, 'A1', 'Sales', '2024-01-02 03:04:05.678', '', 9, '{\"v\":1}', 3)");
        DB.execute(bcm, "insert into t_far_myanalysis_l (fpkid, fid, flocaleid, fname) values ('p5', 5, 'zh_CN', 'Sales')");
        assertTrue(run(new FidmUpThematicAnalysisService(), "v1").isSuccess());
        // Number, permission class and creation time, down to milliseconds, are copied unchanged.
        assertEquals("[A1|3|2024-01-02 03:04:05.678]", column("select fnumber||'|'||fpermclassid||'|'||fcreatetime from t_far_themeanalysis").toString());
        // The analysis also becomes one board that refers to analysis id 5, with the view data
        // moved onto it and sequence 1.
        assertEquals("[5|{\"v\":1}|1]", column("select fthemeanalysisid||'|'||fviewdata||'|'||fsequence from t_far_themeanalysisboard").toString());
        // The locale row is copied into both locale tables, keeping its pkid p5.
        assertEquals("[p5, p5]", column("select fpkid from t_far_themeanalysis_l union all select fpkid from t_far_themeanalysisboard_l").toString());
    }
}
