/*
 * Runs WordTableExpressionHelper.reset on tables of expression cells. The "#$ds" cell in the first
 * row sets the dataset and measure, and "#[measure,members]" cells in the header row and column
 * add their members to the cells they govern. reset passes the callback a map from "row-col" keys
 * to CellDataFill, and the callback's return value becomes reset's result. Each test keeps only
 * the changed fills, as dataset text, in a sorted map.
 */
package kd.epm.far.business.fidm.word.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSTextHelper;
import kd.epm.far.business.fidm.word.WordDocs;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.expression.CellDataFill;

public class WordTableExpressionHelperTest extends FarTestCase {

    @Test
    public void fillsDatasetFromMainRowAndColumnHeaders() {
        WordTableNode table = WordDocs.table(
                new String[] {"#$ds1[\"amount\",\"year.2023\"]", "#[\"\",\"org.A\"]"},
                new String[] {"#[\"\",\"acct.Cash\"]", "#[\"\",\"ver.V1\"]", "#[\"\",\"\"]"},
                new String[] {"#[\"qty\",\"acct.Bank\"]", "#[\"\",\"\"]", "note#END;"});
        ((WordTableCellNode) table.getChilds().get(0).getChilds().get(1)).setColumnSpan(2);
        Map<String, String> filled = new TreeMap<>();
        boolean changed = WordTableExpressionHelper.reset(table, fills -> {
            for (Map.Entry<String, CellDataFill> e : fills.entrySet()) {
                if (e.getValue().isChange()) {
                    filled.put(e.getKey(), ExpressionDSTextHelper.getText(e.getValue().getDs()));
                }
            }
            // reset returns whatever this lambda returns, so the `changed` flag means at least one
            // fill was recorded.
            return !filled.isEmpty();
        });
        assertTrue(changed);
        // "0-2" has an empty measure, so it inherits "amount" from the main dataset. Its members
        // are the column header "org.A" placed ahead of the main "year.2023".
        assertEquals("#$ds1[\"amount\",\"org.A,year.2023\"]", filled.get("0-2"));
        // Members are ordered from the cell outward: its own "ver.V1", then the row header
        // "acct.Cash", then the column header "org.A", then the main "year.2023".
        assertEquals("#$ds1[\"amount\",\"ver.V1,acct.Cash,org.A,year.2023\"]", filled.get("1-1"));
        assertEquals("#$ds1[\"amount\",\"acct.Cash,org.A,year.2023\"]", filled.get("1-2"));
        // The row header "qty" replaces the main measure "amount" for the cells in its row.
        assertEquals("#$ds1[\"qty\",\"acct.Bank,org.A,year.2023\"]", filled.get("2-1"));
        // Seven cells changed in total, more than the four checked by value.
        assertEquals(7, filled.size());
        assertEquals(2, table.getChilds().get(0).getChilds().size());
    }

    @Test
    public void secondDatasetInRowFillsItsOwnColumn() {
        WordTableNode table = WordDocs.table(
                new String[] {"#$ds1[\"amount\",\"year.2023\"]", "#$ds2[\"qty\",\"year.2024\"]"},
                new String[] {"#[\"\",\"acct.Cash\"]", "#[\"\",\"acct.Bank\"]"});
        Map<String, String> filled = new TreeMap<>();
        WordTableExpressionHelper.reset(table, fills -> {
            for (Map.Entry<String, CellDataFill> e : fills.entrySet()) {
                if (e.getValue().isChange()) {
                    filled.put(e.getKey(), ExpressionDSTextHelper.getText(e.getValue().getDs()));
                }
            }
            return !filled.isEmpty();
        });
        assertEquals("#$ds2[\"qty\",\"acct.Bank,year.2024\"]", filled.get("1-1"));
    }
}
