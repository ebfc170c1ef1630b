package kd.epm.far.business.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;

/** Base of the P-part tests: seeds source and disclosure models, dimensions, members and model admins. */
public abstract class ModelSeed extends FarTestCase {

    /** A consolidation model with Account (dseq 1), Entity (2) and Scenario (3); returns the disclosure model id. */
    public static long bcmDisclosureModel() {
        long bcm = save("bcm_model", "number", "BCM1", "name", "BCM1", "shownumber", "BCM1", "reporttype", "1").getLong("id");
        dim("bcm_dimension", bcm, "Account", "A", 1, "bcm_accountmembertree");
        long entity = dim("bcm_dimension", bcm, "Entity", "E", 2, "bcm_entitymembertree");
        dim("bcm_dimension", bcm, "Scenario", "S", 3, "bcm_scenemembertree");
        save("bcm_entitymembertree", "model", bcm, "dimension", entity, "number", "E01", "name", "Head office", "dseq", 1);
        return save("fidm_model", "number", "DM1", "name", "DM1", "modeltype", "1", "model", bcm, "status", true, "apptype", 10).getLong("id");
    }

    public static long dim(String entity, long model, String number, String shortNumber, int dseq, String memberModel) {
        return save(entity, "model", model, "number", number, "name", number, "shortnumber", shortNumber, "dseq", dseq,
                "membermodel", memberModel).getLong("id");
    }

    /** Makes the users (or user groups) admins of the disclosure model for the app. */
    public static void admin(long dmModelId, String app, long... users) {
        modelPerm("fidmmodel", dmModelId, app, users);
    }

    /** A bcm_modelperm row on the model field (model: source model, fidmmodel: disclosure model). */
    public static void modelPerm(String field, long model, String app, long... users) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set(field, model);
        perm.set("app", app);
        DynamicObjectCollection entry = perm.getDynamicObjectCollection("modelpermentry");
        for (long u : users) {
            entry.addNew().set("eusers", u);
        }
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }
}
