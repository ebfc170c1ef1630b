/*
 * Loads a consolidation-backed disclosure model through ModelStrategyEx and checks its model info,
 * dimensions in seeded order, sort keys and member lookups. It then checks that model validation
 * fails once the source model is deleted.
 */
package kd.epm.far.business.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;

public class ModelStrategyExTest extends ModelSeed {

    @Test
    public void loadsModelDimensionsAndMembersOfDisclosureModel() {
        long dm = bcmDisclosureModel();
        ModelStrategyEx strategy = new ModelStrategyEx(dm);
        ModelInfo info = strategy.getModel().getModelInfo();
        // Only one bcm_model exists in the test, so a query without a filter finds the source
        // model.
        long bcm = QueryServiceHelper.queryOne("bcm_model", "id", null).getLong("id");
        assertEquals("DM1", info.getNumber());
        // The disclosure model info carries the id of its source model.
        assertEquals(Long.valueOf(bcm), info.getModelId());
        assertTrue(strategy.getModel().checkModel().isSuccess());

        assertEquals("bcm_dimension", strategy.getDim().getDimEntity());
        List<DimensionInfo> dims = strategy.getDim().getDimList();
        assertEquals(Arrays.asList("Account", "Entity", "Scenario"), dims.stream().map(DimensionInfo::getNumber).collect(Collectors.toList()));
        // Lookup by number matches "entity" to Entity regardless of case.
        DimensionInfo entity = DimensionUtils.getDimByNumber(dims, "entity");
        assertEquals("bcm_entitymembertree", entity.getEntityName());
        assertEquals("E", DimensionUtils.dimConvertToMap(entity).get("shortNumber"));
        // Scenario leads the sort keys, the rest follow in dseq order.
        assertEquals(Arrays.asList("Scenario", "Account", "Entity"), strategy.getDim().getDimSortKey().values().stream().collect(Collectors.toList()));
        // Requesting the Scenario and Account ids returns those two dimensions, Scenario first.
        assertEquals(Arrays.asList("Scenario", "Account"), strategy.getDim().getDimDataByIds(Arrays.asList(
                dims.get(2).getId().toString(), dims.get(0).getId().toString())).stream().map(DimensionInfo::getNumber).collect(Collectors.toList()));

        DimMemberInfo member = strategy.getDimMember().findMemberByNumber("Entity", "E01");
        assertEquals("Head office", member.getName());
        // Looking up by member entity and id returns the same member found by number.
        assertEquals("E01", strategy.getDimMember().findMemberById("bcm_entitymembertree", member.getId()).getNumber());
        // An unknown member number gives null rather than an exception.
        assertNull(strategy.getDimMember().findMemberByNumber("Entity", "E99"));
    }

    @Test
    public void failsWhenSourceModelDeletedOrModelMissing() {
        long dm = bcmDisclosureModel();
        long bcm = QueryServiceHelper.queryOne("bcm_model", "id", null).getLong("id");
        // Deleting the source model leaves the disclosure model pointing at a missing row.
        DeleteServiceHelper.delete("bcm_model", new QFilter[]{new QFilter("id", "=", bcm)});
        ResultInfo check = new ModelStrategyEx(dm).getModel().checkModel();
        assertFalse(check.isSuccess());
        // The message must include the deleted-model text.
        assertTrue(check.getMessage().contains("已删除"));
        // An id with no disclosure model gives null model info.
        assertNull(ModelAdapter.getModelInfo(dm + 99, false));
    }
}
