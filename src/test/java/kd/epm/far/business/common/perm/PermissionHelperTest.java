/*
 * Checks how PermissionHelper answers function permission checks for one disclosure model. A role
 * grants one item, ADD on fidm_templatelist, and the user is bound to that role for model dm only.
 * After the user becomes a model admin, ThreadCache must be cleared before the admin results show.
 */
package kd.epm.far.business.common.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.far.business.common.model.ModelSeed;
import kd.epm.far.business.common.perm.dto.FunctionPermItem;

public class PermissionHelperTest extends ModelSeed {

    @Test
    public void grantsFunctionsThroughRolesAndModelAdmins() {
        long dm = bcmDisclosureModel();
        save("perm_rolefunc", "role", "R1", "app", "fidm", "entity", "fidm_templatelist", "permitem", PermItemConstant.PERM_ADD);
        save("perm_roleuser", "role", "R1", "user", USER_ID, "dimtype", "fidm_model", "dimobj", dm);
        assertTrue(PermissionHelper.checkFunctionPermission(dm, "fidm_templatelist", PermItemConstant.PERM_ADD));
        assertFalse(PermissionHelper.checkFunctionPermission(dm, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        // The role binding names model dm, so the same item on the id dm + 1 is denied.
        assertFalse(PermissionHelper.checkFunctionPermission(dm + 1, "fidm_templatelist", PermItemConstant.PERM_ADD));
        List<FunctionPermItem> denied = PermissionHelper.getFunctionNoPermissions(dm);
        // With only ADD on fidm_templatelist granted, the helper reports 70 function items as
        // denied, and the next assertion proves the granted pair is not among them.
        assertEquals(70, denied.size());
        assertFalse(denied.stream().anyMatch(i -> "fidm_templatelist".equals(i.getEntityNumber())
                && PermItemConstant.PERM_ADD.equals(i.getItemNumber())));

        // A model admin passes every check.
        admin(dm, "fidm", USER_ID);
        // Cleared so the checks below are not answered from values cached in this thread before
        // the admin was added.
        ThreadCache.clear();
        assertTrue(PermissionHelper.checkFunctionPermission(dm, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        assertTrue(PermissionHelper.getFunctionNoPermissions(dm).isEmpty());
        // Admin status is held per model, so the admin of dm is still denied on model id 0.
        assertFalse(PermissionHelper.checkFunctionPermission(0L, "fidm_templatelist", PermItemConstant.PERM_DELETE));
    }
}
