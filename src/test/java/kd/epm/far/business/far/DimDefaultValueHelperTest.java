/*
 * Checks the order in which a dimension's default value is found. A stored far_default_dim_value
 * row is used first. Without one, a member of the budget dataset is taken, and otherwise a
 * model-level default applies. The EB model setup supplies the source model, the member ids and
 * the dataset.
 */
package kd.epm.far.business.far;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.far.model.DimDefaultValueVo;

public class DimDefaultValueHelperTest extends SourceModelCase {

    @Test
    public void picksStoredThenFirstBudgetMemberThenModelDefault() {
        ebModel();
        long ds = QueryServiceHelper.queryOne("eb_dataset", "id", null).getLong("id");
        // Two account members are added to the dataset. A09 has dseq 0 and membersource "0"; A08
        // has dseq -1 and membersource "7". The expected default is A09, so A08 is not taken
        // despite its lower dseq.
        save("epm_accountmembertree", "model", source, "dimension", ids.get("dim:Account"), "number", "A09", "dataset", ds, "dseq", 0, "membersource", "0");
        save("epm_accountmembertree", "model", source, "dimension", ids.get("dim:Account"), "number", "A08", "dataset", ds, "dseq", -1, "membersource", "7");
        // The stored row carries defaultcurs as JSON, and its range of 50 must be read back as a
        // number.
        save("far_default_dim_value", "model", source, "number", "V", "defaultvalue", "V1", "memberid", ids.get("V1"), "dataset", "DS1",
                "defaultcurs", "[{\"number\":\"V1\",\"range\":50}]");

        // The lookup uses "v" while the stored number is "V", and it still finds the stored value.
        DimDefaultValueVo stored = DimDefaultValueHelper.getDefaultValue("v", source, DisModelTypeEnum.EB, "DS1");
        assertEquals("V1", stored.getDefaultValue());
        assertEquals(50, stored.getDefaultCurs().get(0).getRange());
        DimDefaultValueVo entity = DimDefaultValueHelper.getDefaultValue("E", source, DisModelTypeEnum.EB, "DS1");
        assertEquals("E01", entity.getDefaultValue());
        // No stored row exists for E, so the member found for it comes with a range of 10.
        assertEquals(10, entity.getDefaultCurs().get(0).getRange());
        assertEquals("A09", DimDefaultValueHelper.getDefaultValue("A", source, DisModelTypeEnum.EB, "DS1").getDefaultValue());
        assertEquals("DataType", DimDefaultValueHelper.getDefaultValue("DT", source, DisModelTypeEnum.EB, "DS1").getDefaultValue());
        // A different model id with the CM type and no dataset argument is expected to give
        // "XNone".
        assertEquals("XNone", DimDefaultValueHelper.getDefaultValue("X", source + 1, DisModelTypeEnum.CM).getDefaultValue());
    }
}
