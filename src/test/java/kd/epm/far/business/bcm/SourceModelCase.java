package kd.epm.far.business.bcm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;

/** Seeds source models (consolidation or budget) with dimensions and members, and disclosure models over them. */
public abstract class SourceModelCase extends FarTestCase {
    /** Member ids by number, and dimension ids by "dim:" + number, of the last seeded source model. */
    protected final Map<String, Long> ids = new HashMap<>();
    protected long source;

    /**
     * Consolidation model C1: Entity (E00 > E01, E02), Year (FY2024), Period (M01, M02), Scenario (Actual),
     * Account (A00 > A01, A02), Currency (CNY), Process (IRpt, RAdj); facts hold Entity, Account, Process and FMONEY.
     */
    protected long bcmModel() {
        source = save("bcm_model", "number", "C1", "shownumber", "C1s", "name", "Cube", "reporttype", "1", "status", "C").getLong("id");
        dims("bcm_dimension", "Entity:E:bcm_entitymembertree:E00>E01,E02", "Year:FY:bcm_fymembertree:FY2024",
                "Period:P:bcm_periodmembertree:M01,M02", "Scenario:S:bcm_scenemembertree:Actual",
                "Account:A:bcm_accountmembertree:A00>A01,A02", "Currency:C:bcm_currencymembertree:CNY",
                "Process:BP:bcm_processmembertree:IRpt,RAdj");
        return source;
    }

    protected static void fact(String entity, String account, String money) {
        save("bcm_stub_fact", "model", "C1", "Entity", entity, "Account", account, "Process", "IRpt", "FMONEY", new BigDecimal(money));
    }

    /** Budget model B1: Entity (E00 > E01, E02), BudgetPeriod (FY2024), Version (V1), Account (A00 > A01, A02), in dataset DS1. */
    protected long ebModel() {
        source = save("epm_model", "number", "B1", "shownumber", "B1", "name", "Budget").getLong("id");
        dims("epm_dimension", "Entity:E:epm_entitymembertree:E00>E01,E02", "BudgetPeriod:P:epm_bperiodmembertree:FY2024",
                "Version:V:epm_versionmembertree:V1", "Account:A:epm_accountmembertree:A00>A01,A02");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", source);
        ds.set("number", "DS1");
        ds.set("name", "Dataset");
        for (String d : new String[]{"Entity", "BudgetPeriod", "Version", "Account"}) {
            ds.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", ids.get("dim:" + d));
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        return source;
    }

    /** Each spec "number:short:memberEntity:members": members listed with ',', "P>a,b" puts a and b under root P. */
    private void dims(String dimEntity, String... specs) {
        int seq = 0;
        for (String spec : specs) {
            String[] s = spec.split(":");
            long dim = save(dimEntity, "model", source, "number", s[0], "name", s[0] + " dim", "shortnumber", s[1],
                    "dseq", ++seq, "membermodel", s[2]).getLong("id");
            ids.put("dim:" + s[0], dim);
            String[] tree = s[3].split(">");
            long parent = tree.length > 1 ? member(s[2], dim, tree[0], 0L) : 0L;
            for (String m : tree[tree.length - 1].split(",")) {
                member(s[2], dim, m, parent);
            }
        }
    }

    private long member(String entity, long dim, String number, long parent) {
        long id = save(entity, "model", source, "dimension", dim, "number", number, "name", number + " name",
                "parent", parent, "dseq", ids.size(), "level", parent == 0 ? 1 : 2, "enable", "1", "membersource", "0").getLong("id");
        ids.put(number, id);
        return id;
    }

    /** A disclosure model of the type ("1" consolidation, "2" budget) over the source, with the signed-in user as its admin. */
    protected long discModel(String type) {
        long id = save("fidm_model", "number", "M1", "name", "Disc", "modeltype", type, "model", source, "status", "1", "apptype", "1").getLong("id");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("app", "fidm");
        admin.set("fidmmodel", id);
        admin.getDynamicObjectCollection("modelpermentry").addNew().getDynamicObjectCollection("eusers").addNew().set("fbasedataid", USER_ID);
        SaveServiceHelper.save(new DynamicObject[]{admin});
        return id;
    }

    /** An enabled template of the model in a fresh disclosure catalog. */
    protected static DynamicObject template(long model) {
        long cat = save("fidm_tmplcatalog", "name", "Cat", "catalogtype", "1", "model", model).getLong("id");
        return save("fidm_template", "model", model, "number", "T", "name", "Tpl", "outputtype", "1", "templatecatalog", cat, "status", "1");
    }
}
