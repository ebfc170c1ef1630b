/*
 * Evaluates datasets of the seeded M1 cube, which holds the facts E1/A1 100, E2/A1 20 and E1/A2 7,
 * plus E2/A2 3 where a test adds it. FidmDataSet covers single values, variables and current
 * members. FarDataSet and DataJointDataSet cover analysis pages with drill-down. PreviewDataSet
 * covers preview with default members. The last test checks that members the user may not see are
 * masked.
 */
package kd.epm.far.business.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateCacheHelper;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;

public class DatasetCalculateJobTest extends DatasetTestBase {

    /**
     * Compares with compareTo so that scale is ignored: "120" and a result of 120.00 count as
     * equal.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void calculatesSavedSingleValueDatasetAndLogsItsFormula() {
        // The formula sums A1 over E1 and E2, so 100 + 20 gives 120.
        long ds = cubeDataset(cubeWithFacts(), "DS1", "1", "E.{E1;E2},A.A1");
        FidmDataSet set = new FidmDataSet(0L, ds, null, null, false);
        assertNumber("120", set.getResult());
        // The formula log is looked up by calc id and removed in the same call. It should hold the
        // formula and the Entity dimension with its two members.
        FormularLogInfo log = CalculateCacheHelper.getAndRemoveFormularLogInfo(set.getCalcId());
        assertTrue(log.getText(), log.getText().contains("A.A1"));
        assertEquals("Entity", log.getDimList().get(0).getNumber());
        assertEquals(2, log.getDimList().get(0).getMembers().size());
    }

    @Test
    public void analysisPageAppliesPageMembersVariablesAndDrillDown() {
        long dm = cubeWithFacts();
        fact("E2", "A2", "3");
        save("fidm_disc_variable", "model", dm, "number", "acct", "valuetype", "1", "scope", "1", "defaultvalue", "A.A1");
        save("far_default_dim_value", "model", dm, "number", "E", "defaultvalue", "E1");
        long ds = cubeDataset(dm, "DS2", "2", "E.$cur,$acct$");
        String json = "{\"queryConfig\":{\"dimList\":[{\"isDim\":\"1\",\"shortNumber\":\"E\",\"valuetype\":4,\"member\":{\"number\":\"E2\"}}]},"
                + "\"item\":{\"dataset\":{\"varParams\":[{\"number\":\"acct\",\"modifyvalue\":\"A.A2\"}]}}}";
        assertEquals("[{Account=A2;A2 name, Entity=E2;E2 name, FMONEY=3}]", new FarDataSet(ds, JSON.parseObject(json)).getResult().toString());
        // Drilling into E0 gives two rows, one for each of its children, E1 and E2.
        List<Map<String, Object>> drilled = (List<Map<String, Object>>) new FarDataSet(ds, JSON.parseObject(json))
                .getResult(new AnalysisDataHandler(MoudleLinkageEnum.DRILLING, Collections.singletonMap("Entity", "E0")), null);
        assertEquals(2, drilled.size());
        assertEquals("[{Account=A2, Entity=E2, FMONEY=3}]", new DataJointDataSet(ds, JSON.parseObject(json)).getResult().toString());
        // E1 has no children, so drilling into it must throw KDBizException.
        try {
            new FarDataSet(ds, JSON.parseObject(json)).getResult(new AnalysisDataHandler(MoudleLinkageEnum.DRILLING, Collections.singletonMap("Entity", "E1")), null);
            fail("drilling into a leaf");
        } catch (KDBizException expected) {
            // a leaf member has no children to drill into
        }
    }

    @Test
    public void previewUsesGivenDefaultMembers() {
        long ds = cubeDataset(cubeWithFacts(), "DS2", "2", "E.$cur,A.{A1;A2}");
        // $cur takes E2 from the defaults map. In this test E2 has only the A1 fact, so a single
        // row with 20 comes back.
        assertEquals("[{Account=A1, Entity=E2, FMONEY=20}]", new PreviewDataSet(ds, Collections.singletonMap("E", "E2")).getResult().toString());
    }

    @Test
    public void resolvesDimensionEnumAndChapterVariables() {
        long dm = cubeWithFacts();
        fact("E2", "A2", "3");
        // acc is a value-type "4" variable whose default is A2's member id, read against the
        // account member tree.
        save("fidm_disc_variable", "model", dm, "number", "acc", "valuetype", "4", "scope", "1",
                "defaultvalue", String.valueOf(memberId("bcm_accountmembertree", "A2")), "dimmembertype", "bcm_accountmembertree");
        // ent is a value-type "5" enumeration of E.E1 and E.E2 with E.E2 as the default. Combined
        // with acc this selects E2/A2, which is 3.
        DynamicObject var = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
        var.set("model", dm);
        var.set("number", "ent");
        var.set("valuetype", "5");
        var.set("scope", "1");
        for (String e : new String[]{"E.E1", "E.E2"}) {
            DynamicObject row = var.getDynamicObjectCollection("entryentity").addNew();
            row.set("enum_number", e);
            row.set("isdefault", "E.E2".equals(e));
        }
        SaveServiceHelper.save(new DynamicObject[]{var});
        // chapEnt belongs to chapter 77 only (scope "2") and defaults to E.E1.
        save("fidm_disc_variable", "model", dm, "number", "chapEnt", "valuetype", "1", "scope", "2", "chapterid", 77L, "defaultvalue", "E.E1");
        assertNumber("3", new FidmDataSet(0L, cubeDataset(dm, "DS1", "1", "$ent$,$acc$"), null, null, false).getResult());
        long chapterDs = cubeDataset(dm, "DS9", "1", "$chapEnt$,$acc$");
        assertNumber("7", new FidmDataSet(77L, chapterDs, null, null, false).getResult());
        assertNumber("3", new FidmDataSet(77L, chapterDs, null, Collections.singletonMap("chapEnt", "E.E2"), false).getResult());
        try {
            // Outside chapter 77 the constructor itself throws, and the message names chapEnt.
            new FidmDataSet(0L, chapterDs, null, null, false);
            fail("a chapter variable outside its chapter");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("chapEnt"));
        }
    }

    @Test
    public void currentMembersComeFromDefaultsOrPreviewMembers() {
        long dm = cubeWithFacts();
        save("far_default_dim_value", "model", dm, "number", "E", "defaultvalue", "E1");
        long ds = cubeDataset(dm, "DS1", "1", "E.$cur,A.A1");
        // The stored default E1 resolves $cur, giving E1/A1, 100.
        assertNumber("100", new FidmDataSet(0L, ds, null, null, false).getResult());
        DimensionInfo entity = new DimensionInfo();
        // The short number is given in lower case, yet E2 still replaces the default for $cur,
        // giving 20.
        entity.setShortNumber("e");
        DimMemberInfo e2 = new DimMemberInfo();
        e2.setNumber("E2");
        entity.setMembers(Collections.singletonList(e2));
        assertNumber("20", new FidmDataSet(0L, ds, Collections.singletonList(entity), null, false).getResult());
    }

    @Test
    public void hidesMembersWithoutPermission() {
        long dm = cubeWithFacts();
        // Record with perm 3 on member E2 of the Entity dimension, for user 0; E2 is the member
        // the assertions below expect to be masked.
        save("bcm_stub_memberperm", "model", source(dm), "dimension", memberId("bcm_dimension", "Entity"), "user", 0L,
                "member", memberId("bcm_entitymembertree", "E2"), "perm", 3);
        // A single value that includes the hidden E2 comes back as "***". The grouped preview
        // instead drops E2's row and keeps E1's 100.
        assertEquals("***", new FidmDataSet(0L, cubeDataset(dm, "DS1", "1", "E.{E1;E2},A.A1"), null, null, false).getResult());
        assertEquals("[{Entity=E1, FMONEY=100}]", new PreviewDataSet(cubeDataset(dm, "DS2", "2", "E.{E1;E2},A.A1", "groupby", "E"),
                Collections.emptyMap()).getResult().toString());
    }
}
