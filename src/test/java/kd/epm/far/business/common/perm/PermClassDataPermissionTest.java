/*
 * Checks how fidm data rights from permission classes resolve per record for the signed-in user. A
 * right can come from a direct user grant or from a group grant reached through group inheritance.
 * The same rights feed PermissionHelper's query filter, its write checks and its class lookup.
 * Templates are linked to classes through PermClassEntityHelper.savePermClass, and T4 gets class
 * 0. As the asserts show, "1" hides a record, "2" allows reading and "3" allows writing, and a
 * model admin sees everything. A second test checks that the batch map for a bcm model is kept per
 * user.
 */
package kd.epm.far.business.common.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.far.business.common.model.ModelSeed;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;

public class PermClassDataPermissionTest extends ModelSeed {
    /**
     * Set at the start of the test; permClass, grant, template and visible all read it.
     */
    private long dm;

    private long permClass(String number) {
        return save("bcm_permissionclass", "number", number, "app", "fidm", "fidmmodel", dm).getLong("id");
    }

    private void grant(long permClass, long user, String userType, String auth) {
        save("bcm_auth_info", "fidmmodel", dm, "authclass", permClass, "users", user, "usertype", userType, "data_auth", auth);
    }

    private long template(String number, long permClass) {
        long id = save("fidm_template", "model", dm, "number", number, "name", number).getLong("id");
        PermClassEntityHelper.savePermClass("fidm_template", id, dm, permClass);
        return id;
    }

    /**
     * Template ids the read/write filter lets through, ordered by number, so lists compare in T1
     * to T4 order.
     */
    private List<Long> visible() {
        return QueryServiceHelper.query("fidm_template", "id", new QFilter[]{new QFilter("model", "=", dm),
                PermissionHelper.getReadAndWritePermFilter(dm, "fidm_template")}, "number").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void resolvesReadWriteAndHiddenRecordsFromPermissionClasses() {
        dm = save("fidm_model", "number", "DM1", "modeltype", "1").getLong("id");
        long read = permClass("READ"), none = permClass("NONE"), mixed = permClass("MIXED");
        // The user belongs to group 501, and 501 is a child of group 600.
        save("bos_usergroupstaff", "user", USER_ID, "usergroup", 501L);
        save("perm_usrgrp_inh", "parent", 600L, "children", 501L);
        grant(read, USER_ID, "user", "2");
        // Reaches the user only through the 501-to-600 inheritance.
        grant(none, 600L, "usergroup", "1");
        // User grant read-write, group grant read-only: the lower one wins.
        grant(mixed, USER_ID, "user", "3");
        grant(mixed, 501L, "usergroup", "2");
        // T4 is linked to class 0, which has no grants.
        long t1 = template("T1", read), t2 = template("T2", none), t3 = template("T3", mixed), t4 = template("T4", 0L);

        // Records are grouped by resolved right. T4 appears under neither key because it has no
        // class.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getFIDMPermissionMap("fidm_template", dm, USER_ID);
        assertEquals(Arrays.asList(t1, t3), map.get("2"));
        assertEquals(Collections.singletonList(t2), map.get("1"));
        // T2 is hidden, while T4 without a class stays visible.
        assertEquals(Arrays.asList(t1, t3, t4), visible());
        // T1 is read-only, but the unclassified T4 allows writing.
        assertFalse(PermissionHelper.hasWritePerm(dm, "fidm_template", t1));
        assertTrue(PermissionHelper.hasWritePerm(dm, "fidm_template", t4));
        // Only T4 is writable, since T3's mixed grants resolve to read.
        assertEquals(Collections.singletonList(t4), PermissionHelper.getWritePermData(dm, "fidm_template"));
        assertEquals("READ", PermissionHelper.getPermClassNumber(dm, read));

        // Re-assigning T4 to the hidden class hides it too; a model admin sees everything.
        PermissionHelper.savePermClassEntity(dm, t4, "fidm_template", none, OperationStatus.ADDNEW);
        assertEquals(Arrays.asList(t1, t3), visible());
        admin(dm, "fidm", USER_ID);
        // Cleared so the permission lookups after the admin grant are not answered from the thread
        // cache.
        ThreadCache.clear();
        assertEquals(Arrays.asList(t1, t2, t3, t4), visible());
        // As admin the user is expected to get "3" even on T2, whose class would otherwise hide
        // it.
        assertEquals("3", PermClassEntityHelper.getSingleFIDMPermission("fidm_template", t2, dm, USER_ID, "fidmmodel"));
    }

    @Test
    public void batchPermissionMapIsPerUser() {
        long model = save("bcm_model", "number", "M1", "reporttype", "1").getLong("id");
        long scheme = save("bcm_cslscheme", "model", model, "number", "S1").getLong("id");
        // This class is bound to a bcm model through "model" rather than "fidmmodel".
        long cls = save("bcm_permissionclass", "number", "C", "model", model).getLong("id");
        save("bcm_permclass_entity", "model", model, "entityname", "bcm_cslscheme", "entityid", scheme, "permclass", cls);
        save("bcm_auth_info", "model", model, "authclass", cls, "users", USER_ID, "usertype", "user", "data_auth", "1");
        save("bcm_auth_info", "model", model, "authclass", cls, "users", 2002L, "usertype", "user", "data_auth", "3");
        String m = String.valueOf(model);
        // The same scheme resolves to "1" for USER_ID and to "3" for user 2002, so each user's map
        // holds only that user's own right.
        assertEquals(Collections.singletonList(scheme), PermClassEntityHelper.getPermissionMapBatch("bcm_cslscheme", m, String.valueOf(USER_ID)).get("1"));
        assertEquals(Collections.singletonList(scheme), PermClassEntityHelper.getPermissionMapBatch("bcm_cslscheme", m, "2002").get("3"));
    }
}
