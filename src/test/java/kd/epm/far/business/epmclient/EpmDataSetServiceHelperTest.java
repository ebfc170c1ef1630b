/*
 * Previews a disclosure dataset through the client API. The dataset reads FMONEY for A01 from the
 * source model, and the client supplies the Entity members at preview time. It also checks the
 * column list and the filter dimensions reported for the same dataset.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;

public class EpmDataSetServiceHelperTest extends SourceModelCase {

    @Test
    public void previewsDatasetForClientMembers() {
        bcmModel();
        long model = discModel("1");
        fact("E01", "A01", "5");
        fact("E02", "A01", "7");
        // Dataset with chapter id 0, so it belongs to the model rather than a chapter.
        long ds = save("fidm_dataset", "discmodel", model, "number", "DS1", "name", "Sales", "type", "2", "status", "1", "scope", "1", "chapterid", 0L, "currentstyle", "1").getLong("id");
        // In the expression, Entity is given as $Curs; the filter check below reports E as that
        // dimension, and the caller supplies its members.
        save("fidm_dataset_single", "dataset", ds, "datasrctype", "1", "datasrcid", source, "expression", "E.$Curs,A.A01", "value", "FMONEY");

        Map<String, Object> member = new HashMap<>();
        // E00 with range 20 is the client's member choice; the preview returns E01 and E02.
        member.put("MemberId", ids.get("E00"));
        member.put("Range", 20);
        Map<String, Object> dim = new HashMap<>();
        dim.put("DimensionId", ids.get("dim:Entity"));
        dim.put("SchemeId", 0L);
        dim.put("IsProperty", false);
        dim.put("Members", Collections.singletonList(member));
        List<Map<String, Object>> dims = new ArrayList<>();
        dims.add(dim);
        EpmApiOutput out = EpmDataSetServiceHelper.getPreviewData(model, 0, ds, 0, dims, new HashMap<>());
        assertTrue(out.getMessage(), out.isSuccess());
        // One row per entity with facts 5 and 7; no fact is seeded for E00 itself.
        assertEquals("[{Account=A01, Entity=E01, FMONEY=5}, {Account=A01, Entity=E02, FMONEY=7}]", out.getData().toString());
        Map<String, Object> cols = (Map<String, Object>) EpmDataSetServiceHelper.getColumnAndFilter(model, 0, ds, 0).getData();
        assertEquals(Arrays.asList("Entity", "Account", "FMONEY"), ((List<DataSetCaclColumn>) cols.get("columns")).stream()
                .map(DataSetCaclColumn::getNumber).collect(Collectors.toList()));
        // E is the only short number reported as chosen at run time.
        assertEquals(Collections.singletonList("E"), ((DatasetVarAndDim) cols.get("filters")).getCursShortNumberList());
    }
}
