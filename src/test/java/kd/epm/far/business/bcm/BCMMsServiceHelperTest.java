/*
 * Exercises the consolidation lookups on the model that bcmModel builds: cube queries, member
 * lookups by number, id and range, permission filtering, and the entity picker's scheme filter.
 * FarTestCase clears the host stores before each test, so each test builds its own data and then
 * asserts on what the helpers return.
 */
package kd.epm.far.business.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.bcm.dto.OlapSQLBuilder;
import kd.epm.far.business.bcm.f7.BCMF7Helper;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;

public class BCMMsServiceHelperTest extends SourceModelCase {

    @Test
    public void queriesCubeAndMembersThroughConsolidationService() {
        bcmModel();
        // A01 has facts for E01 and E02; A02 appears only for E01 with 100, so the A01 filter
        // below must leave that row out.
        fact("E01", "A01", "5");
        fact("E02", "A01", "7");
        fact("E01", "A02", "100");
        OlapSQLBuilder sql = new OlapSQLBuilder("C1");
        sql.addSelectField("Entity");
        sql.addFilter("Account", "A01");
        sql.addMeasures("FMONEY");
        // Selecting Entity with Account fixed to A01 and the measure FMONEY yields one row per
        // entity, with the entity under "key".
        List<Map<String, Object>> rows = BCMMsServiceHelper.olapQueryData(sql).getRows();
        assertEquals(2, rows.size());
        assertEquals("E01", rows.get(0).get("key"));
        // Uses compareTo rather than equals, because BigDecimal equals also compares scale, so 5
        // and 5.00 would differ.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(0).get("FMONEY")));

        assertEquals("E01 name", BCMMsServiceHelper.findMemberByNumber("C1", "Entity", "E01").getName());
        assertEquals("A02", BCMMsServiceHelper.findMemberById(source, "bcm_accountmembertree", ids.get("A02")).getNumber());
        // VALUE_20 (children) of E00 gives E01 and E02 without E00 itself.
        assertEquals(new HashSet<>(Arrays.asList("E01", "E02")), BCMMsServiceHelper.batchGetMemberNumbers("C1", "Entity", "E00", RangeEnum.VALUE_20));
        BCMMemberTreeNode node = BCMMemberReader.findMemberByNumber("C1", "Entity", "E00");
        assertFalse(node.isLeaf());
        assertEquals(Arrays.asList("E01", "E02"), node.getChildren().stream().map(BCMMemberTreeNode::getNumber).collect(Collectors.toList()));
        // An unknown number returns the shared NotFoundTreeNode constant rather than null, which
        // is checked here by identity.
        assertSame(BCMMemberTreeNode.NotFoundTreeNode, BCMMemberReader.findMemberByNumber("C1", "Entity", "E99"));

        DimensionInfo dim = new DimensionInfo();
        dim.setEntityName("bcm_entitymembertree");
        DimMemberInfo root = new DimMemberInfo();
        root.setId(ids.get("E00"));
        // Range 50 is VALUE_50, the member and all its descendants, so E00 comes first, followed
        // by E01 and E02.
        root.setRange(50);
        DimMemberRange range = BCMMemberHelper.getMemberRangeDetails(source, dim, Collections.singletonList(root)).get(0);
        assertEquals(Arrays.asList("E00", "E01", "E02"), range.getMemberInfos().stream().map(DimMemberInfo::getNumber).collect(Collectors.toList()));

        // Checks model metadata lookups: the first dimension sort-key value, the dimension number
        // for short number BP, the Period dimension id, and the model number found from show
        // number C1s.
        assertEquals("Scenario", BCMDimensionHelper.getDimSortKey(source).values().iterator().next());
        assertEquals("Process", BCMMemberReader.getDimensionShortNumber2NumberMap("C1").get("BP"));
        assertEquals(ids.get("dim:Period"), BCMDimensionHelper.getDimId(source, "Period"));
        assertEquals("C1", BCMMemberReader.findModelNumberByShowNum("C1s"));
        // An unknown model number must fail with KDBizException and exactly this message; reaching
        // the next line means nothing was thrown.
        try {
            BCMMsServiceHelper.findMemberByNumber("NOPE", "Entity", "E01");
            throw new AssertionError("unknown model accepted");
        } catch (KDBizException e) {
            assertEquals("Model NOPE not found", e.getMessage());
        }
    }

    @Test
    public void grantsMembersByPermissionUnlessModelAdmin() {
        bcmModel();
        long dim = ids.get("dim:Entity");
        // Two permission rows: one with user and member 0, and one for the current user on E01.
        // The asserts below expect only E01 to be granted.
        save("bcm_stub_memberperm", "model", source, "dimension", dim, "user", 0L, "member", 0L, "perm", 3);
        save("bcm_stub_memberperm", "model", source, "dimension", dim, "user", USER_ID, "member", ids.get("E01"), "perm", 2);
        BcmPermService perm = new BcmPermService(source, dim);
        assertTrue(perm.hasPerm(ids.get("E01")));
        assertFalse(perm.hasPerm(ids.get("E02")));
        // hasPerm accepts either an id or a member number, and both forms must give the same
        // answer.
        assertTrue(perm.hasPerm("E01"));
        assertFalse(perm.hasPerm("E02"));
        // Of the two given numbers, only the granted E01 remains.
        assertEquals("[E01]", BCMMsServiceHelper.filterHasPermMember("C1", "Entity", new HashSet<>(Arrays.asList("E01", "E02"))).toString());

        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", source);
        // Puts the current user into a users entry of a new bcm_modelperm row for the model.
        admin.getDynamicObjectCollection("modelpermentry").addNew().getDynamicObjectCollection("eusers").addNew().set("fbasedataid", USER_ID);
        SaveServiceHelper.save(new DynamicObject[]{admin});
        // Clears the thread cache so the admin check is not answered from values cached during the
        // earlier calls.
        ThreadCache.clear();
        assertTrue(BCMDataReader.isAdmin(source));
        // As an admin, the user is granted E02 too, although no permission row names it.
        assertTrue(new BcmPermService(source, dim).hasPerm(ids.get("E02")));
    }

    @Test
    public void hidesOthersPrivateSchemesFromEntityPicker() {
        bcmModel();
        // Builds a scheme tree: root; S1 (scope "2", creator 999) with child S2; S3; and
        // DefaultRateScheme, where all but root are created by user 999.
        long root = scheme("root", 0L, 1, "1", 0L);
        long own = scheme("S1", root, 2, "2", 999L);
        scheme("S2", own, 3, "1", 999L);
        long open = scheme("S3", root, 2, "1", 999L);
        scheme("DefaultRateScheme", root, 2, "1", 999L);
        // Expects 0, root and S3. S1, with scope "2" and a creator other than USER_ID, is left out
        // along with its child S2, and DefaultRateScheme is left out as the rate scheme.
        assertEquals(new HashSet<>(Arrays.asList(0L, root, open)), CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(source), false));
        DimensionInfo entity = new DimensionInfo();
        entity.setId(ids.get("dim:Entity"));
        entity.setNumber("Entity");
        entity.setDseq(1);
        List<QFilter> filters = new ArrayList<>();
        // Passes an empty list to setQFilters so the test can count the filters the picker adds;
        // exactly one is expected.
        BCMF7Helper.createSingleMemberF7(new FormView(new FormShowParameter(), null), null, source, entity, "f7", null, false).setQFilters(filters);
        assertEquals(1, filters.size());
    }

    /**
     * Saves an enabled bcm_cslscheme row with node type "1" and the given longnumber, parent,
     * level, scope and creator, and returns its generated id.
     */
    private long scheme(String number, long parent, int level, String scope, long creator) {
        return save("bcm_cslscheme", "model", source, "number", number, "longnumber", number, "parent", parent, "level", level,
                "scope", scope, "creater", creator, "isenable", true, "nodetype", "1").getLong("id");
    }
}
