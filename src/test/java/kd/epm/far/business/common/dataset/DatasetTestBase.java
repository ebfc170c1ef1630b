package kd.epm.far.business.common.dataset;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;

/**
 * Seeds consolidation model M1 (Entity E0 > E1, E2; Account A0 > A1, A2; Process IRpt) with facts, a disclosure
 * model over it and datasets of the disclosure model.
 */
public abstract class DatasetTestBase extends FarTestCase {
    protected static final String CUBE = "M1";

    protected static long bcmModel() {
        long m = save("bcm_model", "number", CUBE, "shownumber", CUBE, "name", "Cube").getLong("id");
        long e = dim(m, "Entity", "E", 1, "bcm_entitymembertree");
        long e0 = member("bcm_entitymembertree", m, e, "E0", 0, 1);
        member("bcm_entitymembertree", m, e, "E1", e0, 2);
        member("bcm_entitymembertree", m, e, "E2", e0, 3);
        long a = dim(m, "Account", "A", 2, "bcm_accountmembertree");
        long a0 = member("bcm_accountmembertree", m, a, "A0", 0, 1);
        member("bcm_accountmembertree", m, a, "A1", a0, 2);
        member("bcm_accountmembertree", m, a, "A2", a0, 3);
        member("bcm_processmembertree", m, dim(m, "Process", "BP", 3, "bcm_processmembertree"), "IRpt", 0, 1);
        return m;
    }

    /** bcmModel() with the facts E1/A1 100, E2/A1 20, E1/A2 7 and a disclosure model over it; returns the disclosure model. */
    protected static long cubeWithFacts() {
        long m = bcmModel();
        fact("E1", "A1", "100");
        fact("E2", "A1", "20");
        fact("E1", "A2", "7");
        return dmModel("1", m);
    }

    /** The consolidation model a disclosure model reads. */
    protected static long source(long dm) {
        return QueryServiceHelper.queryOne("fidm_model", "model", new QFilter[]{new QFilter("id", "=", dm)}).getLong("model");
    }

    protected static long dim(Object model, String number, String shortNumber, int seq, String memberEntity) {
        return save(memberEntity.startsWith("epm") ? "epm_dimension" : "bcm_dimension", "model", model, "number", number,
                "shortnumber", shortNumber, "name", number, "dseq", seq, "membermodel", memberEntity).getLong("id");
    }

    protected static long member(String entity, Object model, long dim, String number, long parent, int seq) {
        return save(entity, "model", model, "dimension", dim, "number", number, "name", number + " name", "parent", parent, "dseq", seq).getLong("id");
    }

    protected static long memberId(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    /** A fact of M1 at (entity, account, process IRpt). */
    protected static void fact(String entity, String account, String money) {
        save("bcm_stub_fact", "model", CUBE, "Entity", entity, "Account", account, "Process", "IRpt", "FMONEY", new BigDecimal(money));
    }

    /** A disclosure model over a source model; modelType "1" consolidation, "2" budget. */
    protected static long dmModel(String modelType, long source) {
        return save("fidm_model", "number", "DM", "name", "DM", "modeltype", modelType, "model", source, "status", true).getLong("id");
    }

    /**
     * A public dataset (type "1" single value, "2" multi-row, "3" multi-value) and, for types 1/2, its formula record
     * over source srcId of type srcType with the given extra name/value pairs.
     */
    protected static long dataset(long dm, String number, String type, String srcType, long srcId, Object... single) {
        DynamicObject ds = save("fidm_dataset", "number", number, "name", number + " name", "type", type, "discmodel", dm,
                "scope", "1", "chapterid", 0L, "status", true, "currentstyle", "1");
        if (!"3".equals(type)) {
            Object[] kv = new Object[single.length + 6];
            System.arraycopy(new Object[]{"dataset", ds.getLong("id"), "datasrctype", srcType, "datasrcid", srcId}, 0, kv, 0, 6);
            System.arraycopy(single, 0, kv, 6, single.length);
            save("fidm_dataset_single", kv);
        }
        return ds.getLong("id");
    }

    /** A consolidation dataset of M1 with the given formula. */
    protected static long cubeDataset(long dm, String number, String type, String expression, Object... single) {
        Object[] kv = new Object[single.length + 4];
        System.arraycopy(new Object[]{"expression", expression, "defvalue", "0"}, 0, kv, 0, 4);
        System.arraycopy(single, 0, kv, 4, single.length);
        return dataset(dm, number, type, "1", source(dm), kv);
    }
}
