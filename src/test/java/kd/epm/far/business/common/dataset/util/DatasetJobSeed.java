package kd.epm.far.business.common.dataset.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;

/**
 * Seeds a consolidation model (Entity E, Account A, Process BP), its disclosure model and facts for the dataset job
 * tests; extends FarTestCase only to reuse its save.
 */
public final class DatasetJobSeed extends FarTestCase {
    public final long bcmModelId;
    public final long dmModelId;

    public DatasetJobSeed() {
        bcmModelId = save("bcm_model", "number", "CM01", "shownumber", "CM01", "name", "Group").getLong("id");
        dmModelId = save("fidm_model", "number", "DM01", "name", "Disclosure", "model", bcmModelId, "modeltype", "1").getLong("id");
        dim("Entity", "E", "bcm_entitymembertree", 1, "E0", "E1", "E2");
        dim("Account", "A", "bcm_accountmembertree", 2, "A0", "A1", "A2");
        dim("Process", "BP", "bcm_processmembertree", 3, "BP0", "IRpt", "RAdj");
    }

    /** A dimension whose first member is the root of the others. */
    private void dim(String number, String shortNumber, String entity, int seq, String root, String... kids) {
        long dimId = save("bcm_dimension", "model", bcmModelId, "number", number, "name", number, "shortnumber", shortNumber,
                "membermodel", entity, "dseq", seq).getLong("id");
        long rootId = save(entity, "model", bcmModelId, "dimension", dimId, "number", root, "name", root + " name", "dseq", 0).getLong("id");
        for (int i = 0; i < kids.length; i++) {
            save(entity, "model", bcmModelId, "dimension", dimId, "number", kids[i], "name", kids[i] + " name", "parent", rootId, "dseq", i + 1);
        }
    }

    public void fact(String entity, String account, double money) {
        save("bcm_stub_fact", "model", "CM01", "Entity", entity, "Account", account, "Process", "IRpt", "FMONEY", new BigDecimal(money));
    }

    /** A saved consolidation dataset (type "1" single, "2" multi-row) of the disclosure model; chapterId 0: public. */
    public long dataset(String number, String type, long chapterId, String expression) {
        long id = save("fidm_dataset", "discmodel", dmModelId, "number", number, "name", number + " name", "type", type, "status", "1",
                "scope", chapterId > 0 ? "2" : "1", "chapterid", chapterId, "currentstyle", "3").getLong("id");
        save("fidm_dataset_single", "dataset", id, "datasrctype", "1", "datasrcid", bcmModelId, "expression", expression,
                "value", "FMONEY", "defvalue", "1".equals(type) ? "1" : null);
        return id;
    }

    /** A text variable of the disclosure model linked to the datasets given. */
    public long variable(String number, String defaultValue, long chapterId, long... datasetIds) {
        long id = save("fidm_disc_variable", "model", dmModelId, "number", number, "name", number, "valuetype", "1",
                "defaultvalue", defaultValue, "scope", chapterId > 0 ? "2" : "1", "chapterid", chapterId).getLong("id");
        for (long ds : datasetIds) {
            save("fidm_dataset_variable", "dataset", ds, "variable", id);
        }
        return id;
    }

    /** Makes the signed-in user an admin of the disclosure model. */
    public void admin(long userId) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("fidmmodel", dmModelId);
        perm.set("app", "fidm");
        perm.getDynamicObjectCollection("modelpermentry").addNew().getDynamicObjectCollection("eusers").addNew().set("fbasedataid", userId);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }
}
