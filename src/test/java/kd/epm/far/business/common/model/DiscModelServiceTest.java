/*
 * Checks that preparing data for a new disclosure model creates the root catalogs for each
 * application and grants the current user the admin role. It also checks that repeating the call
 * adds no rows.
 */
package kd.epm.far.business.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class DiscModelServiceTest extends ModelSeed {

    /**
     * Joins, in field order, the chosen field of the model's rows numbered root, so no rows give
     * an empty string.
     */
    private static String roots(String entity, long dm, String field) {
        return QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter("model", "=", dm), new QFilter("number", "=", "root")}, field)
                .stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    public void preparesCatalogRootsAndAdminGrantForNewModel() {
        long dm = bcmDisclosureModel();
        DiscModelService.createPrepareData(dm, "fidm");
        // The second call must add nothing, so each catalog type still has one root.
        DiscModelService.createPrepareData(dm, "fidm");
        assertEquals("1,2", roots("fidm_modulecatalog", dm, "catalogtype"));
        assertEquals("1", roots("fidm_tmplcatalog", dm, "catalogtype"));
        assertEquals("1", roots("fidm_chaptergroup", dm, "catalogtype"));
        // The admin role id for FIDM must be the role on the current user's grant for the model.
        assertEquals(FarFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.FIDM),
                QueryServiceHelper.queryOne("perm_roleuser", "role", new QFilter[]{new QFilter("user", "=", USER_ID),
                        new QFilter("dimobj", "=", dm)}).getString("role"));

        long far = save("fidm_model", "number", "FAR1", "modeltype", "1").getLong("id");
        DiscModelService.createPrepareData(far, "far");
        assertEquals("2", roots("fidm_tmplcatalog", far, "catalogtype"));
        assertTrue(QueryServiceHelper.exists("far_myanalysiscatalog", new QFilter("model", "=", far).toArray()));
        // The far application creates no chapter group roots.
        assertEquals("", roots("fidm_chaptergroup", far, "catalogtype"));

    }
}
