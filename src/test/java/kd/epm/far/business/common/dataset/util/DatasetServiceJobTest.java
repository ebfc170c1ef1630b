/*
 * Exercises DatasetServiceHelper over data seeded by DatasetJobSeed, covering variable discovery,
 * add/edit/copy/disable/delete, listing by scope, chapter-level variable overrides,
 * permission-class hiding and refusals. Datasets saved with chapter 0 are public, while one
 * chapter id such as 500 ties a dataset or variable to that chapter. Several tests then query the
 * saved tables directly through single() or QueryServiceHelper to check what a call stored or
 * removed.
 */
package kd.epm.far.business.common.dataset.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.util.ResultInfo;

public class DatasetServiceJobTest extends FarTestCase {
    /**
     * Filter JSON keeping Entity E2. The copy test expects it back character for character.
     */
    private static final String FILTER_E2 = "{\"columns\":[{\"filters\":[{\"condition\":\"=\",\"value\":\"E2\"}],\"number\":\"number\",\"source\":\"Entity\",\"type\":2}]}";

    @Test
    public void findsVariablesAndCurrentMemberDimensions() {
        DatasetJobSeed seed = new DatasetJobSeed();
        // $Curs is written directly in the BP position, while E gets $Cur only through the default
        // of variable ent.
        long ds = seed.dataset("DS1", "1", 0, "E.$ent$,A.A1,BP.$Curs");
        seed.variable("ent", "$Cur", 0, ds);
        DatasetVarAndDim vd = DatasetServiceHelper.getVarAndDimVar(seed.dmModelId, ds, 0, true);
        assertEquals(1, vd.getVariableList().size());
        assertEquals("ent", vd.getVariableList().get(0).get("number"));
        assertEquals("$Cur", vd.getVariableList().get(0).get("defaultvalue"));
        // E comes back as a current-member dimension because of the variable default. BP is
        // reported separately because of the literal $Curs.
        assertEquals(Collections.singletonList("E"), vd.getCurShortNumberList());
        assertEquals(Collections.singletonList("BP"), vd.getCursShortNumberList());
        assertEquals(Arrays.asList("E"), DatasetServiceHelper.getVarAndDimVars(seed.dmModelId, ds, 0, true).get("shortNumberList"));
    }

    @Test
    public void savesEditsCopiesDisablesAndDeletesDataset() {
        DatasetJobSeed seed = new DatasetJobSeed();
        // Grants the disclosure-model admin permission to USER_ID.
        seed.admin(USER_ID);
        // A variable with chapter id 500 and no linked dataset. addDataset links the DTO's $ent$
        // to a variable, as the link count checked below shows.
        seed.variable("ent", "E1", 500L);
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(seed.dmModelId);
        dto.setType("1");
        dto.setNumber("DS1");
        dto.setName("Sales");
        dto.setScope("2");
        dto.setChapterId(500L);
        dto.setDataSrcType("1");
        dto.setDataSrcId(seed.bcmModelId);
        dto.setExpression("E.$ent$,A.A1");
        dto.setValue("FMONEY");
        dto.setDefValue("1");
        dto.setStyle("2");
        dto.setData(FILTER_E2);
        DatasetCalculateVo doubled = new DatasetCalculateVo();
        doubled.setNumber("DBL");
        doubled.setExpression("FMONEY*2");
        dto.setManageVo(new DatasetEntityVo());
        dto.getManageVo().setCalculateVos(Collections.singletonList(doubled));
        // The stored expression and the single variable link confirm that both the dataset and its
        // $ent$ link were saved.
        long id = DatasetServiceHelper.addDataset(dto);
        assertEquals("E.$ent$,A.A1", single(id).getString("expression"));
        assertEquals(1, QueryServiceHelper.query("fidm_dataset_variable", "id", new QFilter("dataset", "=", id).toArray()).size());

        dto.setId(id);
        dto.setExpression("E.$ent$,A.A2");
        DatasetServiceHelper.editDataset(dto, null);
        assertEquals("E.$ent$,A.A2", single(id).getString("expression"));

        // Copying to chapter 600 returns the new id first. Number, expression, source, filter
        // data, calculated column and style are all carried over.
        long copy = DatasetServiceHelper.copyChapterDataset(id, 600L)[0];
        DynamicObject copied = QueryServiceHelper.queryOne("fidm_dataset", "number,chapterid", new QFilter("id", "=", copy).toArray());
        assertEquals("DS1", copied.getString("number"));
        assertEquals(600L, copied.getLong("chapterid"));
        assertEquals("E.$ent$,A.A2", single(copy).getString("expression"));
        assertEquals(seed.bcmModelId, single(copy).getLong("datasrcid"));
        assertEquals(FILTER_E2, single(copy).getString("data"));
        assertEquals("FMONEY*2", single(copy).getString("calculateentity.calexpression"));
        assertEquals("2", QueryServiceHelper.queryOne("fidm_dataset", "currentstyle", new QFilter("id", "=", copy).toArray()).getString("currentstyle"));
        // The chapter variable ent is copied too, so chapter 600 now has its own ent.
        assertEquals(1, QueryServiceHelper.query("fidm_disc_variable", "id", new QFilter("chapterid", "=", 600L).and("number", "=", "ent").toArray()).size());

        // Disabling returns the changed DataSet objects in the ResultInfo data, as well as storing
        // status false.
        ResultInfo r = DatasetServiceHelper.setDataSetStatus(seed.dmModelId, Collections.singletonList(id), false);
        assertEquals(true, r.isSuccess());
        assertEquals(false, ((List<DataSet>) r.getData()).get(0).isStatus());
        assertEquals(false, QueryServiceHelper.queryOne("fidm_dataset", "status", new QFilter("id", "=", id).toArray()).getBoolean("status"));

        // Deleting also removes the single-dataset row and the variable links, which is why
        // single() returns null below.
        assertEquals(true, DatasetServiceHelper.deleteDataSet(Collections.singleton(id)));
        assertEquals(null, single(id));
        assertEquals(0, QueryServiceHelper.query("fidm_dataset_variable", "id", new QFilter("dataset", "=", id).toArray()).size());
    }

    @Test
    public void listsAndReadsDatasets() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long pub = seed.dataset("DS1", "1", 0, "E.E1,A.A1");
        long own = seed.dataset("DS2", "2", 500L, "E.{E1;E2},A.A1");
        seed.dataset("DS3", "2", 600L, "E.E2,A.A1");
        // The plain tree lists only the public DS1, under parent id "1". The chapter datasets DS2
        // and DS3 are left out.
        List<Map<String, String>> tree = DatasetServiceHelper.getTreeList(seed.dmModelId, "fidm");
        assertEquals(1, tree.size());
        assertEquals("DS1", tree.get(0).get("number"));
        assertEquals("1", tree.get(0).get("parentid"));
        // For chapter 500 only DS2 is listed. Neither the public DS1 nor chapter 600's DS3
        // appears.
        List<Map<String, String>> chapterTree = DatasetServiceHelper.getChapterTreeList(seed.dmModelId, 500L, "fidm");
        assertEquals(1, chapterTree.size());
        assertEquals(String.valueOf(own), chapterTree.get(0).get("id"));
        assertEquals("2", chapterTree.get(0).get("datasettype"));

        DataSet ds = DatasetServiceHelper.getDataSet(seed.dmModelId, pub);
        assertEquals("DS1 name", ds.getName());
        assertEquals("1", ds.getDataSrcType());
        assertEquals(true, ds.isStatus());
        // Filters by chapter 0, number DS1, type "1" and source type "1".
        List<DataSet> listed = DatasetServiceHelper.getDataSets(seed.dmModelId, 0L, "DS1", null, Collections.singletonList("1"), Collections.singletonList("1"));
        assertEquals(1, listed.size());
        assertEquals(pub, listed.get(0).getId());
        assertEquals("E.{E1;E2},A.A1", DatasetDataReader.getSingleDS(own).getString("expression"));
        assertEquals("DS2", DatasetDataReader.getSingleDS(own).getString("dataset.number"));
    }

    @Test
    public void chapterVariableOverridesPublicOne() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long ds = seed.dataset("DS1", "1", 500L, "E.$ent$,A.A1");
        // Public ent = E1 is linked to the dataset. Chapter-500 ent = E2 is not linked.
        seed.variable("ent", "E1", 0, ds);
        seed.variable("ent", "E2", 500L);
        // In the dataset's chapter 500 the chapter variable wins. In chapter 600 the public
        // default E1 is used.
        assertEquals("E2", DatasetServiceHelper.getDatasetVariableList(ds, 500L).get(0).get("defaultvalue"));
        assertEquals("E.E2,A.A1", DatasetServiceHelper.variableResolveOf("E.$ent$,A.A1", ds));
        assertEquals("E1", DatasetServiceHelper.getDatasetVariableList(ds, 600L).get(0).get("defaultvalue"));
    }

    @Test
    public void datasetWithoutGrantIsHiddenAndBlocksStatusChange() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long open = seed.dataset("DS1", "1", 0, "E.E1,A.A1");
        long secret = seed.dataset("DS2", "1", 0, "E.E2,A.A1");
        long pc = save("bcm_permissionclass", "number", "PC1", "name", "Secret", "app", "fidm").getLong("id");
        // Putting the secret dataset in a permission class hides it from the tree for the current
        // user.
        save("bcm_permclass_entity", "fidmmodel", seed.dmModelId, "entityname", "fidm_dataset", "entityid", secret, "permclass", pc);
        List<Map<String, String>> tree = DatasetServiceHelper.getTreeList(seed.dmModelId, "fidm");
        assertEquals(Collections.singletonList(String.valueOf(open)), tree.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        // The whole call fails and names DS2. The open dataset is not disabled either, so both
        // stay at status 1.
        ResultInfo r = DatasetServiceHelper.setDataSetStatus(seed.dmModelId, Arrays.asList(open, secret), false);
        assertEquals(false, r.isSuccess());
        assertEquals(true, r.getMessage().contains("DS2 name"));
        assertEquals(2, QueryServiceHelper.query("fidm_dataset", "id", new QFilter("status", "=", "1").toArray()).size());
    }

    @Test
    public void refusesSaveCopyAndDeleteWhereRulesForbid() {
        DatasetJobSeed seed = new DatasetJobSeed();
        DatasetDto missingVar = new DatasetDto();
        missingVar.setDiscmodelId(seed.dmModelId);
        missingVar.setScope("1");
        missingVar.setType("1");
        missingVar.setExpression("E.$nope$,A.A1");
        // An undefined variable blocks the add, and no fidm_dataset row is written.
        DatasetCheckJobTest.assertFails("", () -> DatasetServiceHelper.addDataset(missingVar));
        assertEquals(0, QueryServiceHelper.query("fidm_dataset", "id", null).size());
        long pub = seed.dataset("DS1", "1", 0, "E.E1,A.A1");
        // Copying a public dataset to a chapter returns the same id.
        assertEquals(pub, DatasetServiceHelper.copyChapterDataset(pub, 600L)[0]);
        long multi = save("fidm_dataset", "discmodel", seed.dmModelId, "number", "MV", "name", "MV", "type", "3", "status", "1",
                "scope", "2", "chapterid", 500L).getLong("id");
        // A multi-value (type "3") dataset cannot be copied to another chapter.
        DatasetCheckJobTest.assertFails("", () -> DatasetServiceHelper.copyChapterDataset(multi, 600L));
        // An enabled dataset returns a non-empty reason, and after disabling the reason is empty.
        assertEquals(true, DatasetServiceHelper.checkDelete(seed.dmModelId, DatasetServiceHelper.getDataSetById(pub)).length() > 0);
        DatasetServiceHelper.setDataSetStatus(seed.dmModelId, Collections.singletonList(pub), false);
        assertEquals("", DatasetServiceHelper.checkDelete(seed.dmModelId, DatasetServiceHelper.getDataSetById(pub)));
        long single = QueryServiceHelper.queryOne("fidm_dataset_single", "id", new QFilter("dataset", "=", pub).toArray()).getLong("id");
        save("fidm_dataset_multivalue", "dataset", multi, "number", "R1", "name", "R1", "formulatype", "1", "single", single);
        // Once a multi-value row refers to pub's single row, the delete check names the referring
        // dataset MV.
        assertEquals(true, DatasetServiceHelper.checkDelete(seed.dmModelId, DatasetServiceHelper.getDataSetById(pub)).contains("MV"));
    }

    private static DynamicObject single(long datasetId) {
        // Returns the single-dataset row with the fields the tests compare, or null when the
        // dataset has none.
        return QueryServiceHelper.queryOne("fidm_dataset_single", "expression,datasrcid,data,calculateentity.calexpression", new QFilter("dataset", "=", datasetId).toArray());
    }
}
