package kd.epm.far.business.fidm.module;

import static kd.epm.far.business.FarTestCase.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Seeds a source model (consolidation or budget) with members, its disclosure model, facts, datasets and modules. */
public final class ModuleSeed {
    public long sourceId;
    public long dmModelId;
    public long ebDatasetId;
    public long ebBizModelId;
    private String factEntity;
    private String model;

    /** Consolidation model MC: Entity (E0 > E1, E2), Account (A0 > A1, A2), Process (IRpt). */
    public static ModuleSeed bcm() {
        ModuleSeed s = new ModuleSeed();
        s.source("bcm_model", "MC", "bcm_stub_fact", "bcm_dimension", "Entity:E:bcm_entitymembertree:E0>E1,E2",
                "Account:A:bcm_accountmembertree:A0>A1,A2", "Process:BP:bcm_processmembertree:IRpt");
        s.dmModelId = save("fidm_model", "number", "DM", "name", "DM", "modeltype", "1", "model", s.sourceId, "status", true).getLong("id");
        return s;
    }

    /** Budget model MB: Entity (E0 > E1, E2), Account (A0 > A1, A2), BudgetPeriod (FY2024.M03), dataset DS1, business model BM. */
    public static ModuleSeed eb() {
        ModuleSeed s = new ModuleSeed();
        s.source("epm_model", "MB", "eb_stub_fact", "epm_dimension", "Entity:Entity:epm_entitymembertree:E0>E1,E2",
                "Account:Account:epm_accountmembertree:A0>A1,A2", "BudgetPeriod:BudgetPeriod:epm_bperiodmembertree:FY2024.M03");
        s.dmModelId = save("fidm_model", "number", "DMB", "name", "DMB", "modeltype", "2", "model", s.sourceId, "status", true).getLong("id");
        s.ebDatasetId = save("eb_dataset", "model", s.sourceId, "number", "DS1", "name", "DS1").getLong("id");
        s.ebBizModelId = save("eb_businessmodel", "model", s.sourceId, "number", "BM", "name", "BM").getLong("id");
        return s;
    }

    private void source(String entity, String number, String facts, String dimEntity, String... specs) {
        model = number;
        factEntity = facts;
        sourceId = save(entity, "number", number, "shownumber", number, "name", number).getLong("id");
        int seq = 0;
        for (String spec : specs) {
            String[] p = spec.split(":");
            long dim = save(dimEntity, "model", sourceId, "number", p[0], "name", p[0], "shortnumber", p[1], "dseq", ++seq,
                    "membermodel", p[2]).getLong("id");
            String[] tree = p[3].split(">");
            long parent = tree.length > 1 ? member(p[2], dim, tree[0], 0L) : 0L;
            for (String m : tree[tree.length - 1].split(",")) {
                member(p[2], dim, m, parent);
            }
        }
    }

    private long member(String entity, long dim, String number, long parent) {
        return save(entity, "model", sourceId, "dimension", dim, "number", number, "name", number + " name", "parent", parent)
                .getLong("id");
    }

    /** A fact at (entity, account); consolidation facts carry process IRpt, budget facts dataset DS1. */
    public void fact(String entity, String account, String money) {
        save(factEntity, "model", model, "Entity", entity, "Account", account, "Process", "IRpt", "dataset", "DS1",
                "FMONEY", new BigDecimal(money));
    }

    /** A consolidation dataset: type "1" single value, "2" multi-row. */
    public long dataset(String type, String expression) {
        DynamicObject ds = save("fidm_dataset", "number", "DS" + type, "name", "Dataset " + type, "type", type, "discmodel", dmModelId,
                "scope", "1", "chapterid", 0L, "status", true, "currentstyle", "1");
        save("fidm_dataset_single", "dataset", ds.getLong("id"), "datasrctype", "1", "datasrcid", sourceId, "expression", expression,
                "defvalue", "0");
        return ds.getLong("id");
    }

    /** A consolidation report component over a template grid (members listed with ','). */
    public long component(String rowDim, String rows, String colDim, String cols) {
        long tpl = save("bcm_templateentity", "model", sourceId, "rowdim", rowDim, "rowmembers", rows, "coldim", colDim,
                "colmembers", cols, "status", "1").getLong("id");
        return save("bcm_component_info", "template", tpl, "name", "Grid", "selectedarea", "ALL").getLong("id");
    }

    /** A budget report section of dataset DS1 and business model BM over a grid, with its parameter dimensions. */
    public long section(String number, String paramDims, String rowDim, String rows, String colDim, String cols) {
        long tpl = save("eb_templateentity", "number", "T" + number, "name", "Tpl " + number, "dataset", ebDatasetId).getLong("id");
        return save("eb_rptsection", "model", sourceId, "bizmodel", ebBizModelId, "number", number, "name", number + " name", "template", tpl,
                "paramdims", paramDims, "rowdim", rowDim, "rowmembers", rows, "coldim", colDim, "colmembers", cols).getLong("id");
    }
}
