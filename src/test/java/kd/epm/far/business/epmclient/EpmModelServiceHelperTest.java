/*
 * Lists disclosure models through EpmModelServiceHelper for the current user. Only M1 is both
 * enabled and permitted, with a source model that exists. hasPerm is checked per model, and an app
 * type with no models gives an empty list.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.epmclient.dto.Model;

public class EpmModelServiceHelperTest extends SourceModelCase {

    @Test
    public void listsEnabledPermittedModelsWithLiveSource() {
        bcmModel();
        long m1 = discModel("1");
        // M2 is enabled and permitted, but its source id 999 matches no model, so it is left out.
        long m2 = save("fidm_model", "number", "M2", "modeltype", "1", "model", 999L, "status", "1", "apptype", "1").getLong("id");
        // M3 has status 0, and the user has no role on it.
        long m3 = save("fidm_model", "number", "M3", "modeltype", "1", "model", source, "status", "0", "apptype", "1").getLong("id");
        save("perm_rolefunc", "role", "r1", "app", "fidm", "entity", "fidm_model", "permitem", "view");
        for (long m : new long[]{m1, m2}) {
            save("perm_roleuser", "role", "r1", "user", USER_ID, "dimtype", "fidm_model", "dimobj", m);
        }
        List<Model> models = EpmModelServiceHelper.getModels("");
        assertEquals(1, models.size());
        Model m = models.get(0);
        // The number joins CUBE, M1 and M1's id; the show number is M1, and the model id is the
        // source model's id.
        assertEquals("CUBEM1" + m1 + " M1 " + source, m.getNumber() + " " + m.getShowNumber() + " " + m.getModelId());
        assertTrue(m.getIsAdmin());
        assertTrue(EpmModelServiceHelper.hasPerm(m1));
        assertFalse(EpmModelServiceHelper.hasPerm(m3));
        // No model has app type 2.
        assertTrue(EpmModelServiceHelper.getModels("2").isEmpty());
    }
}
