/*
 * Checks that dataset references are split out of surrounding text and parsed into flag, dataset
 * number, measure columns and conditions. It also checks that each parsed reference is written
 * back as the same text. It covers the #$ and #* forms, bind calls in {{ }} blocks, the default
 * #[...] form accepted by splitDefault, and flag detection with containsDs.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionMember;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionOper;

public class ExpressionDSParseJobTest extends FarTestCase {

    @Test
    public void splitsAndReEmitsDatasetReferences() {
        String ref = "#*$DS2[\"FMONEY\",\"A.A1,E.{E1,E2.Children},FMONEY.>=5\"]";
        List<AbstractExpressionEval> nodes = ExpressionDSSplitHelper.split("Net " + ref + " end");
        // The text before and after the reference become their own nodes, giving text, reference,
        // text.
        assertEquals(3, nodes.size());
        assertEquals(1, ExpressionDSSplitHelper.getDsSize(nodes));
        ExpressionDSEval ds = ExpressionDSSplitHelper.getDsFirst(nodes);
        assertEquals(ExpressionDsFlagEnum.Float.getType(), ds.getDsFlagType());
        assertEquals("DS2", ds.getDsNumber());
        assertEquals(Arrays.asList("FMONEY"), ds.getMoneySet());
        // Commas inside braces do not split conditions, so the three are A.A1, E.{E1,E2.Children}
        // and FMONEY.>=5.
        assertEquals(3, ds.getConditions().size());
        ExpressionDSConditionMember range = (ExpressionDSConditionMember) ds.getConditions().get(1).getItems().get(1);
        assertEquals("E2", range.getMemberNumber());
        assertEquals("Children", range.getRangeKey());
        assertEquals(">=", ((ExpressionDSConditionOper) ds.getConditions().get(2).getItems().get(0)).getOperKey());
        // Re-emitting the parsed node must reproduce the source exactly, flag and quoting
        // included.
        assertEquals(ref, ExpressionDSTextHelper.getText(ds));

        ExpressionDSEval bind = ExpressionDSSplitHelper.getDsFirst(ExpressionDSSplitHelper.split("{{ bind(\"DS1\",\"V1\") + 2 }}"));
        // A bind call without a condition argument is written back with an empty condition slot.
        assertEquals("#$DS1[\"V1\",\"\"]", ExpressionDSTextHelper.getText(bind));

        // splitDefault also takes #[...] without a dataset number, so both references count.
        List<AbstractExpressionEval> defaults = ExpressionDSSplitHelper.splitDefault("x #[\"FMONEY\",\"E.E1\"] y #$DS3");
        assertEquals(2, ExpressionDSSplitHelper.getDsSize(defaults));
        assertEquals("E.E1", ExpressionDSSplitHelper.getDsFirst(defaults).getConditions().get(0).getSource());

        assertEquals(ExpressionDsFlagEnum.Normal, ExpressionDsFlagEnum.containsDs("a #$DS1 b"));
        assertEquals(ExpressionDsFlagEnum.Float, ExpressionDsFlagEnum.containsDs("{{ float(\"DS2\",\"*\") }}"));
        // An unbalanced closing bracket makes the text count as holding no reference.
        assertNull(ExpressionDsFlagEnum.containsDs("#$DS1[\"x\"]]"));
        assertNull(ExpressionDsFlagEnum.containsDs("plain text"));
    }

    @Test
    public void typesAStarBeforeANormalFlagAsText() {
        // The star before #$ stays in the text node, so 2*#$DS3 is not read as the floating #*
        // flag.
        List<AbstractExpressionEval> nodes = ExpressionDSSplitHelper.splitDefault("2*#$DS3");
        assertEquals("2*", nodes.get(0).getSource());
        assertEquals(ExpressionDsFlagEnum.Normal.getType(), ExpressionDSSplitHelper.getDsFirst(nodes).getDsFlagType());
    }
}
