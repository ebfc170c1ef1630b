/*
 * Checks the dataset validators: single-expression checks by dataset id, whole-DTO validation
 * before save, and formula checks over a set of allowed names. Each failure is expected as a
 * KDBizException whose message contains a given fragment, tested through assertFails, which
 * DatasetServiceJobTest reuses. Datasets come from a DatasetJobSeed, whose model has the short
 * numbers E, A and BP.
 */
package kd.epm.far.business.common.dataset.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.dto.DatasetDto;

public class DatasetCheckJobTest extends FarTestCase {

    @Test
    public void checksFormulasAndValidatesBeforeSave() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long good = seed.dataset("DS1", "1", 0, "E.$ent$,A.{A1;A2}");
        // Links ent (default E1) to the dataset, so $ent$ resolves and the check below passes.
        seed.variable("ent", "E1", 0, good);
        DatasetExpressionHelper.checkExpression(seed.dmModelId, good);
        long badDim = seed.dataset("DS2", "1", 0, "E.E1,X.A1");
        // X is not one of the model's short numbers.
        assertFails("X", () -> DatasetExpressionHelper.checkExpression(seed.dmModelId, badDim));

        DatasetDto dto = multiRow(seed, "E.{E1;E2},A.A1", "E");
        DatasetCheckUtil.valid(dto, false);
        // Grouping by BP fails because BP is not in the expression.
        assertFails("BP", () -> DatasetCheckUtil.valid(multiRow(seed, "E.{E1;E2},A.A1", "BP"), false));

        DatasetMutilExpressionHelper.checkExpression(seed.dmModelId, "DS1+DS2*2", new HashSet<>(Arrays.asList("DS1", "DS2")));
        // DS3 is not among the allowed numbers, and the message names it.
        assertFails("DS3", () -> DatasetMutilExpressionHelper.checkExpression(seed.dmModelId, "DS1+DS3", new HashSet<>(Arrays.asList("DS1"))));
    }

    @Test
    public void rejectsBrokenFormulasWithTheirReason() {
        DatasetJobSeed seed = new DatasetJobSeed();
        assertFails("$nope$", () -> DatasetExpressionHelper.checkExpression(seed.dmModelId, seed.dataset("D1", "1", 0, "E.$nope$,A.A1")));
        // The message for a bare "All" member contains "$All".
        assertFails("$All", () -> DatasetExpressionHelper.checkExpression(seed.dmModelId, seed.dataset("D2", "1", 0, "E.All,A.A1")));
        // A comma inside braces is rejected, and the message names ";" as the separator.
        assertFails(";", () -> DatasetExpressionHelper.checkExpression(seed.dmModelId, seed.dataset("D3", "1", 0, "E.{E1,E2},A.A1")));
        // E appears twice in the same expression.
        assertFails("E.E2", () -> DatasetCheckUtil.valid(multiRow(seed, "E.E1,A.A1,E.E2", "E"), false));
        DatasetDto order = multiRow(seed, "E.{E1;E2},A.{A1;A2}", "E");
        order.setOrderBy("A");
        // Ordering by A fails when only E is grouped.
        assertFails("A", () -> DatasetCheckUtil.valid(order, false));
        DatasetDto measure = multiRow(seed, "E.{E1;E2},A.A1", "E");
        measure.setValue("AMOUNT");
        // A value other than the measure is rejected, and the message names FMONEY.
        assertFails("FMONEY", () -> DatasetCheckUtil.valid(measure, false));
        DatasetDto single = multiRow(seed, "E.E1,A.A1", "");
        single.setType("1");
        // A single-value DTO with no default value fails, and the message mentions the default
        // value.
        assertFails("缺省值", () -> DatasetCheckUtil.valid(single, false));
        assertFails("", () -> DatasetMutilExpressionHelper.checkExpression("Amount*/2", new HashSet<>(Arrays.asList("Entity")), new HashSet<>(Arrays.asList("Amount"))));
    }

    @Test
    public void variableWithoutDefaultLeavesOtherFormulasCheckable() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long ds = seed.dataset("DS1", "1", 0, "E.$ent$,A.A1");
        seed.variable("ent", "E1", 0, ds);
        // A variable with no default, linked to no dataset, must not break the check of a dataset
        // that does not use it.
        seed.variable("acct", null, 0);
        DatasetExpressionHelper.checkExpression(seed.dmModelId, ds);
    }

    /**
     * Builds an unsaved multi-row DTO over the seed's consolidation model, with FMONEY as both
     * value and sort column.
     */
    private static DatasetDto multiRow(DatasetJobSeed seed, String expression, String groupBy) {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(seed.dmModelId);
        dto.setType("2");
        dto.setNumber("DSM");
        dto.setName("Multi");
        dto.setDataSrcType("1");
        dto.setDataSrcId(seed.bcmModelId);
        dto.setExpression(expression);
        dto.setValue("FMONEY");
        dto.setGroupBy(groupBy);
        dto.setOrderBy("FMONEY");
        return dto;
    }

    /**
     * Passes only when the check throws KDBizException with the fragment in its message. Other
     * exceptions propagate, and no exception fails the test.
     */
    static void assertFails(String inMessage, Runnable check) {
        try {
            check.run();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(inMessage));
            return;
        }
        fail("no error naming " + inMessage);
    }
}
