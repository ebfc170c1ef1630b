/*
 * Runs text containing dataset references through ExpressionCalculateService against a seeded
 * cube. It checks the rendered text, the values, the floating rows and the error text placed on
 * each reference node. The eval helper builds the ExpressionInput. The result helper asserts
 * success and returns the text, while the error helper asserts failure and returns a node's
 * message. Each test seeds its own cube and datasets before evaluating.
 */
package kd.epm.far.business.common.expression.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.epm.far.business.common.dataset.DatasetTestBase;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.ExpressionResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class ExpressionCalculateJobTest extends DatasetTestBase {

    /**
     * The source doubles as the cache start key and the chapter id is fixed at 0; dims, when
     * given, supply current members for $cur conditions, as the E2 case below shows.
     */
    private static ExpressionResult eval(long dm, String source, List<DimensionInfo> dims) {
        ExpressionInput in = new ExpressionInput();
        in.setCacheStartKey(source);
        in.setDmModelId(dm);
        in.setChapterId(0L);
        in.setSource(source);
        in.setDimensionInfos(dims);
        return new ExpressionCalculateService().getResult(in);
    }

    private static String result(long dm, String source) {
        ExpressionResult r = eval(dm, source, null);
        // The source and the rendered result form the failure message, so a failed case shows what
        // the engine produced.
        assertTrue(source + ": " + r.getResult(), r.isValiad());
        return r.getResult();
    }

    /** The error message a dataset reference gives. */
    private static String error(long dm, String source) {
        ExpressionResult r = eval(dm, source, null);
        assertFalse(r.isValiad());
        // When the root has child nodes the first child's message is taken, since the reference
        // under test is the first node; a root without children carries its own message.
        return r.getRoot().getChilds().isEmpty() ? r.getRoot().getResultStr() : r.getRoot().getChilds().get(0).getResultStr();
    }

    @Test
    public void evaluatesDatasetReferencesInText() {
        long dm = cubeWithFacts();
        cubeDataset(dm, "DS1", "1", "E.{E1;E2},A.A1");
        cubeDataset(dm, "DS2", "2", "E.{E1;E2},A.{A1;A2}");
        // The expected 120 is the E1/A1 cell 100 plus the E2/A1 cell 20, which later cases show
        // separately; the surrounding text stays as written.
        assertEquals("Total: 120", result(dm, "Total: #$DS1"));
        assertEquals("240", result(dm, "{{ bind(\"DS1\") * 2 }}"));
        // From the cases here the facts are E1/A1 100, E2/A1 20 and E1/A2 7: E1 gives 100+7=107,
        // E0's children give 100+20+7=127, A1 over E1 and E2 gives 120, and only 100 passes the
        // >50 filter.
        assertEquals("107", result(dm, "#$DS2[\"FMONEY\",\"Entity.E1\"]"));
        assertEquals("127", result(dm, "#$DS2[\"FMONEY\",\"E.E0.Children\"]"));
        assertEquals("120", result(dm, "#$DS2[\"FMONEY\",\"A.A1,E.{E1,E2}\"]"));
        assertEquals("100", result(dm, "#$DS2[\"FMONEY\",\"FMONEY.>50\"]"));
        // A non-measure column returns member text; only E1 has an A2 fact, so E1 is expected.
        assertEquals("E1", result(dm, "#$DS2[\"Entity\",\"A.A2\"]"));
        assertEquals("21", result(dm, "{{ bind(\"DS2\",\"FMONEY\",\"E.E2\") + 1 }}"));
        // The #* flag puts one map per matching row on the root result instead of a summed value.
        ExpressionResult rows = eval(dm, "#*$DS2[\"Entity,FMONEY\",\"A.A1\"]", null);
        assertEquals("[{Entity=E1, FMONEY=100}, {Entity=E2, FMONEY=20}]", rows.getRoot().getResult().toString());
    }

    @Test
    public void keepsOperatorsBetweenDatasetReferences() {
        long dm = cubeWithFacts();
        cubeDataset(dm, "DS1", "1", "E.{E1;E2},A.A1");
        // Outside a {{ }} block the star between references is kept as text, not multiplied.
        assertEquals("120*120 units", result(dm, "#$DS1*#$DS1 units"));
    }

    @Test
    public void evaluatesComparisonsInExpressionBlocks() {
        long dm = cubeWithFacts();
        cubeDataset(dm, "DS1", "1", "E.{E1;E2},A.A1");
        assertEquals("true", result(dm, "{{ bind(\"DS1\") > 100 }}"));
    }

    @Test
    public void takesCurrentMembersAndMultiValueCodes() {
        long dm = cubeWithFacts();
        // With default value E1 for dimension E, $cur resolves to E1 and the sum is the E1/A1 cell
        // 100.
        save("far_default_dim_value", "model", dm, "number", "E", "defaultvalue", "E1");
        cubeDataset(dm, "DSC", "1", "E.$cur,A.A1");
        assertEquals("100", result(dm, "#$DSC"));
        DimensionInfo entity = new DimensionInfo();
        entity.setShortNumber("E");
        DimMemberInfo e2 = new DimMemberInfo();
        e2.setNumber("E2");
        entity.setMembers(Collections.singletonList(e2));
        // Passed dimension infos win over the stored default: E2 as the current member gives 20,
        // and the trailing space is kept.
        assertEquals("20 ", eval(dm, "#$DSC ", Collections.singletonList(entity)).getResult());
        long mv = dataset(dm, "DS3", "3", null, 0);
        // The multi-value row V2 holds the formula DSC*3, so 100*3 gives 300.
        save("fidm_dataset_multivalue", "dataset", mv, "number", "V2", "name", "V2", "formulatype", "2", "formulatext", "DSC*3", "desq", 1);
        // compareTo ignores scale, so a result such as 300.00 also passes.
        assertEquals(0, new java.math.BigDecimal("300").compareTo(new java.math.BigDecimal(result(dm, "#$DS3[\"V2\"]"))));
    }

    @Test
    public void reportsInvalidReferencesInPlace() {
        long dm = cubeWithFacts();
        // The extra value/FMONEY arguments make DS1 a single-value dataset, which the first three
        // error checks need.
        cubeDataset(dm, "DS1", "1", "E.E1,A.A1", "value", "FMONEY");
        cubeDataset(dm, "DS2", "2", "E.{E1;E2},A.A1");
        assertTrue(error(dm, "#$NOPE").contains("数据集不存在"));
        assertTrue(error(dm, "#$DS1[\"FMONEY\",\"E.E1\"]").contains("单值数据集不支持条件参数"));
        assertTrue(error(dm, "#*$DS1").contains("单值不支持浮动展示"));
        assertTrue(error(dm, "#$DS2").contains("多行数据集需要指定度量列"));
        // Unknown dimension and member codes must appear in the message so the bad part can be
        // found.
        assertTrue(error(dm, "#$DS2[\"FMONEY\",\"X.E1\"]").contains("X"));
        assertTrue(error(dm, "#$DS2[\"FMONEY\",\"E.E9\"]").contains("E9"));
        // A source without references returns its text unchanged on the root node.
        AbstractExpressionEval plain = eval(dm, "no data here", null).getRoot();
        assertEquals("no data here", plain.getResultStr());
    }
}
