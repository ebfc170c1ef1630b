/*
 * Round-trips a client data-point module through the middle format, with client as both start and
 * end format. It checks that the dataset expression and the dataset variables come back unchanged.
 * Dataset DS1 is saved under the disclosure model first, so the dataset id embedded in the client
 * JSON refers to a real row.
 */
package kd.epm.far.business.epmclient.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import org.junit.Test;

import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.common.module.ModuleMiddleHelper;
import kd.epm.far.business.common.module.ModuleMiddleHelper.ModuleConvertEnum;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.epmclient.module.dto.DataPointModule;

public class EpmModuleMiddleServiceTest extends SourceModelCase {

    @Test
    public void keepsClientDatasetVariablesThroughMiddleFormat() {
        bcmModel();
        long model = discModel("1");
        long ds = save("fidm_dataset", "discmodel", model, "number", "DS1", "name", "Sales", "type", "1").getLong("id");
        // The JSON uses the client's capitalised keys. The Variables map ent→E01 is the value that
        // must survive the two conversions unchanged.
        DataPointModule point = JSON.parseObject("{\"Type\":1,\"Name\":\"Sales\",\"Key\":\"k1\",\"DataSet\":{\"Id\":" + ds
                + ",\"Type\":1,\"Variables\":{\"ent\":\"E01\"}},\"Property\":{\"Expression\":\"DS1\"}}", DataPointModule.class);
        MiddleModuleInput input = new MiddleModuleInput();
        input.setDmModelId(model);
        // Start and end are the same format, so the module is converted into the middle form and
        // back out again.
        input.setBegin(ModuleConvertEnum.EpmClient);
        input.setEnd(ModuleConvertEnum.EpmClient);
        input.setSourceModule(point);
        MiddleModuleResult r = ModuleMiddleHelper.convertToThird(input, true);
        // The tips are used as the failure message, so a failed conversion shows its reasons.
        assertTrue(r.getTips().toString(), r.isSuccess());
        DataPointModule back = (DataPointModule) r.getResult();
        assertEquals("DS1", back.getProperty().getExpression());
        assertEquals(Collections.singletonMap("ent", "E01"), back.getDataSet().getVariables());
    }
}
