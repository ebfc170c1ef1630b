/*
 * Checks MemberPermHelper's permission lookups against permission records seeded through the
 * ModelSeed helpers. The first test sets up three disclosure models: one administered through a
 * user group, one that names the user directly, and one granted under a different application. It
 * then asserts which of them count as administered. The second test seeds consolidation models
 * that differ in report type and status, and asserts which ones each application may use.
 */
package kd.epm.far.business.common.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.far.business.common.model.ModelSeed;
import kd.epm.far.business.common.perm.UserDistributeServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class MemberPermHelperTest extends ModelSeed {

    @Test
    public void findsModelsTheUserAdministersDirectlyOrThroughGroups() {
        long dm1 = bcmDisclosureModel();
        long dm2 = save("fidm_model", "number", "DM2", "name", "DM2", "modeltype", "1").getLong("id");
        long dm3 = save("fidm_model", "number", "DM3", "name", "DM3", "modeltype", "1").getLong("id");
        save("bos_usergroupstaff", "user", USER_ID, "usergroup", 501L);
        admin(dm1, "fidm", 501L);
        // dm2 lists another id, 2002, next to the user, so it is enough for the user to be one of
        // the listed ids.
        admin(dm2, "fidm", 2002L, USER_ID);
        // dm3 is granted under "far", so it is administered only when asked about "far". For the
        // same reason getFidmModelAdmin leaves it out, giving size 2.
        admin(dm3, "far", USER_ID);
        assertEquals(Collections.singleton(501L), UserDistributeServiceHelper.queryAllGroupByUserId(USER_ID));
        assertTrue(MemberPermHelper.isDiscModelAdmin(dm1, "fidm"));
        assertTrue(MemberPermHelper.isDiscModelAdmin(dm2, "fidm"));
        assertFalse(MemberPermHelper.isDiscModelAdmin(dm3, "fidm"));
        assertTrue(MemberPermHelper.isDiscModelAdmin(dm3, "far"));
        Set<Long> admin = MemberPermHelper.getFidmModelAdmin();
        assertEquals(2, admin.size());
        assertTrue(admin.contains(dm1) && admin.contains(dm2));
    }

    @Test
    public void limitsSourceModelsToAuditedModelsOfTheApplication() {
        // cm is the only model with both report type "1" and status "C". cmDraft differs in status
        // and rpt differs in report type, so only cm passes the CM check.
        long cm = save("bcm_model", "number", "C1", "reporttype", "1", "status", "C").getLong("id");
        long cmDraft = save("bcm_model", "number", "C2", "reporttype", "1", "status", "A").getLong("id");
        long rpt = save("bcm_model", "number", "R1", "reporttype", "2", "status", "C").getLong("id");
        for (long m : new long[]{cm, cmDraft, rpt}) {
            modelPerm("model", m, null, USER_ID);
        }
        assertEquals(Collections.singleton(cm), MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.CM));
        // Clears thread-cached values left by the CM lookup so that the RPT call builds its own
        // list.
        ThreadCache.clear();
        // The RPT application also sees CM models.
        assertEquals(2, MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.RPT).size());
        assertTrue(MemberPermHelper.ifUserHasRootPermByModel(USER_ID, String.valueOf(cm)));
        // No permission was seeded for model "42", so the root check fails.
        assertFalse(MemberPermHelper.ifUserHasRootPermByModel(USER_ID, "42"));
    }
}
