package kd.epm.far.business.common.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class FarFunPermissionHelperTest extends FarTestCase {

    @Test
    public void grantsTheApplicationAdminRoleOnTheModel() {
        String fidmAdmin = FarFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.FIDM);
        save("perm_rolefunc", "role", fidmAdmin, "app", "fidm", "entity", "fidm_templatelist", "permitem", PermItemConstant.PERM_DELETE);
        assertFalse(PermissionHelper.checkFunctionPermission(7L, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        FarFunPermissionHelper.addFidmAdminPermission(7L, USER_ID);
        assertTrue(PermissionHelper.checkFunctionPermission(7L, "fidm_templatelist", PermItemConstant.PERM_DELETE));
        assertFalse(PermissionHelper.checkFunctionPermission(8L, "fidm_templatelist", PermItemConstant.PERM_DELETE));

        // A consolidation admin also gets the report admin role.
        FarFunPermissionHelper.addAllRootPermByUser(9L, 3003L, ApplicationTypeEnum.CM, "bcm_model");
        assertEquals(2, roles(3003L).size());
    }

    private static Set<String> roles(long user) {
        return QueryServiceHelper.query("perm_roleuser", "role", new QFilter("user", "=", user).toArray()).stream()
                .map(r -> r.getString("role")).collect(Collectors.toSet());
    }
}
