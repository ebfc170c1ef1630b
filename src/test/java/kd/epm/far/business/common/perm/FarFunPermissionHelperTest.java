/*
 * Checks that FarFunPermissionHelper grants application admin roles per model, and that
 * PermissionHelper's function check then passes for that model only. A consolidation admin grant
 * is expected to add the report admin role as well, for two roles in all. getFuncAuthModel is
 * shown to pick up newly granted models once the thread cache is cleared, as happens between
 * requests.
 */
package kd.epm.far.business.common.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class FarFunPermissionHelperTest extends FarTestCase {

    @Test
    public void grantsTheApplicationAdminRoleOnTheModel() {
        String fidmAdmin = FarFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.FIDM);
        // Gives the fidm admin role the delete right on fidm_templatelist, so only the missing
        // role grant keeps the first check false.
        save("perm_rolefunc", "role", fidmAdmin, "app", "fidm", "entity", "fidm_templatelist", "permitem", PermItemConstant.PERM_DELETE);
        assertFalse(PermissionHelper.checkFunctionPermission(7L, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        FarFunPermissionHelper.addFidmAdminPermission(7L, USER_ID);
        assertTrue(PermissionHelper.checkFunctionPermission(7L, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        // The grant is tied to model 7; model 8 stays without the right.
        assertFalse(PermissionHelper.checkFunctionPermission(8L, "fidm_templatelist", PermItemConstant.PERM_DELETE));

        // A consolidation admin also gets the report admin role.
        FarFunPermissionHelper.addAllRootPermByUser(9L, 3003L, ApplicationTypeEnum.CM, "bcm_model");
        // User 3003 is expected to hold two roles after the single call.
        assertEquals(2, roles(3003L).size());
    }

    @Test
    public void modelsWithPermissionAreReadAgainInTheNextRequest() {
        long m1 = save("fidm_model", "status", "C").getLong("id");
        long m2 = save("fidm_model", "status", "C").getLong("id");
        FarFunPermissionHelper.addFidmAdminPermission(m1, USER_ID);
        // Only m1 has been granted at this point.
        assertEquals(Collections.singleton(m1), FarFunPermissionHelper.getFuncAuthModel(USER_ID, "fidm_model", ApplicationTypeEnum.FIDM, null, null, true, false));
        FarFunPermissionHelper.addFidmAdminPermission(m2, USER_ID);
        // the request ends and its thread serves the next one
        ThreadCache.clear();
        // After the clear, the second lookup is expected to include both models.
        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), FarFunPermissionHelper.getFuncAuthModel(USER_ID, "fidm_model", ApplicationTypeEnum.FIDM, null, null, true, false));
    }

    /**
     * Role ids held by a user, as a set so their order does not matter.
     */
    private static Set<String> roles(long user) {
        return QueryServiceHelper.query("perm_roleuser", "role", new QFilter("user", "=", user).toArray()).stream()
                .map(r -> r.getString("role")).collect(Collectors.toSet());
    }
}
