/*
 * Checks that the source model strategies for consolidation, report and budget models accept only
 * models that are granted to the current user and of their own report type. It also checks that
 * default dimension values follow each type's rule, and that a dataset drawing on an ungranted
 * source model is refused.
 */
package kd.epm.far.business.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;

public class SourceModelStrategyTest extends FarTestCase {

    @Test
    public void sourceModelsFollowModelGrantsAndReportTypes() {
        long cm = save("bcm_model", "number", "C1", "reporttype", "1").getLong("id");
        long cmOther = save("bcm_model", "number", "C2", "reporttype", "1").getLong("id");
        long rpt = save("bcm_model", "number", "R1", "reporttype", "2").getLong("id");
        long eb = save("epm_model", "number", "E1", "shownumber", "E1").getLong("id");
        save("perm_roleuser", "role", "R", "user", USER_ID, "dimtype", "bcm_model", "dimobj", cm);
        save("perm_roleuser", "role", "R", "user", USER_ID, "dimtype", "bcm_model", "dimobj", rpt);
        // A grant with dimobj 0 on epm_model makes every budget model usable, as the eb check
        // below expects.
        save("perm_roleuser", "role", "R", "user", USER_ID, "dimtype", "epm_model", "dimobj", 0L);
        IModel cmModel = ModelStrategy.getStrategy(DisModelTypeEnum.CM);
        IModel rptModel = ModelStrategy.getStrategy(DisModelTypeEnum.RPT);
        IModel ebModel = ModelStrategy.getStrategy(DisModelTypeEnum.EB);
        assertTrue(cmModel.isUser(cm));
        // cmOther has no grant, and rpt is granted but has report type 2, so the consolidation
        // strategy refuses both.
        assertFalse(cmModel.isUser(cmOther));
        assertFalse(cmModel.isUser(rpt));
        assertEquals(Collections.singletonList(rpt), rptModel.getUseModels().stream().map(m -> m.getLong("id")).collect(Collectors.toList()));
        assertTrue(ebModel.isUser(eb));
        // The user's usable models across all three types form this set.
        assertEquals(new HashSet<>(Arrays.asList(cm, rpt, eb)), MemberPermHelper.getUserModelListByUser("fidm"));
        // Expected defaults: Account for the consolidation code A, XNone for report models and the
        // code itself for budget models.
        assertEquals("Account", cmModel.getDimDefaultValue("A"));
        assertEquals("XNone", rptModel.getDimDefaultValue("X"));
        assertEquals("X", ebModel.getDimDefaultValue("X"));

        // A dataset on a source model the user may not use is refused.
        long ds = save("fidm_dataset", "number", "DS1", "type", "1").getLong("id");
        save("fidm_dataset_single", "dataset", ds, "datasrctype", "1", "datasrcid", cm);
        // With only the granted source model attached, the check passes.
        ModelStrategy.checkUseModels(ds, null);
        save("fidm_dataset_single", "dataset", ds, "datasrctype", "1", "datasrcid", cmOther);
        try {
            // Adding a row on the ungranted cmOther makes the check with type 1 throw.
            ModelStrategy.checkUseModels(ds, "1");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("没有该数据来源体系权限"));
        }
    }

}
