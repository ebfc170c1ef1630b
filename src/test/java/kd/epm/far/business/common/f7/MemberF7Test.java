/*
 * Drives DimensionF7Adapter on a FormView whose shownForms list records each form opened. It
 * checks which member selector form each model type opens, the parameters that form carries, and
 * how values returned through the closed callback are written into the page model. Consolidation
 * models open the BCM member forms. Budget models open the disclosure single-member form or, when
 * a budget dataset is named, the EPM member picker.
 */
package kd.epm.far.business.common.f7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelSeed;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimensionF7Adapter;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class MemberF7Test extends ModelSeed {

    /**
     * The view wraps a fresh fidm_test_form object, so each test starts with an empty model and no
     * shown forms.
     */
    private static FormView view() {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fidm_test_form");
        return new FormView(new FormShowParameter(), new DataModel(data));
    }

    @Test
    public void opensMemberSelectorsAndWritesChosenMembersBack() {
        // The adapter comes from the strategy of a consolidation-backed disclosure model, which
        // decides the BCM form ids asserted below.
        ModelStrategyEx strategy = new ModelStrategyEx(bcmDisclosureModel());
        DimensionF7Adapter f7 = strategy.getDimensionF7();
        DimensionInfo entity = DimensionUtils.getDimByNumber(strategy.getDim().getDimList(), "Entity");
        FormView view = view();

        // Single member of a consolidation model: the BCM member form, the member id written back.
        BasedataEdit single = f7.createSingleMemberF7(view, null, entity, "entity", null, true, null);
        // Creating the single-member editor opens its form at once, without a click, so it is the
        // first shown form.
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("bcm_singlemember", shown.getFormId());
        assertEquals(entity.getId(), shown.getCustomParam("dimId"));
        // The custom param keyed by the field name holds the member tree entity of the dimension.
        assertEquals("bcm_entitymembertree", shown.getCustomParam("entity"));
        DynamicObject picked = BusinessDataServiceHelper.newDynamicObject("fidm_test_pick");
        picked.set("memberid", 77L);
        // The consolidation form returns the picked member under memberid, which is written to the
        // entity field.
        single.closedCallBack(new ClosedCallBackEvent(null, picked));
        assertEquals(77L, view.getModel().getValue("entity"));

        // Several members: the multiple-member form with the current numbers; the ids come back into the field.
        MulBasedataEdit multi = f7.createMulMemberF7(view, 1L, entity, Arrays.asList("E01"), null, null, "entities", null);
        // Unlike the single editor, the multi editor opens its form only on click, making it the
        // second shown form.
        multi.click();
        shown = view.shownForms.get(1);
        assertEquals("bcm_multiplememberf7b_per", shown.getFormId());
        // The current numbers travel as JSON text, so the check looks for the number pair inside
        // it.
        assertTrue(((String) shown.getCustomParam("SELECTED_MEMBER_NUMBER_EX")).contains("\"number\":\"E01\""));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(5L));
        rows.add(new ListSelectedRow(6L));
        // The callback carries the action id of the shown form so the returned rows are applied;
        // the row keys 5 and 6 are stored as an array in the field.
        multi.closedCallBack(new ClosedCallBackEvent(shown.getCloseCallBack().getActionId(), rows));
        assertArrayEquals(new Object[]{5L, 6L}, (Object[]) view.getModel().getValue("entities"));

        // Multi-dimension picker: the dimension is kept on the page and read back with the returned rows.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // The last argument true asks for the range column, checked by isShowRange below.
        f7.openMutilF7(plugin, entity, Arrays.asList("E01"), null, true);
        assertEquals("bcm_multiplememberf7b_per", view.shownForms.get(2).getFormId());
        // The picker returns member rows by column position: number 2, name 3, id 4, range 5.
        DynamicObjectType rowType = new DynamicObjectType("row");
        // Six columns make positions 2 to 5 exist; positions 0 and 1 are not read and stay null.
        Object[] values = {null, null, "E01", "Head office", 9L, 30};
        for (int i = 0; i < values.length; i++) {
            rowType.addProperty(new DynamicProperty("c" + i));
        }
        DynamicObjectCollection back = new DynamicObjectCollection(rowType, null);
        DynamicObject row = back.addNew();
        for (int i = 0; i < values.length; i++) {
            row.set("c" + i, values[i]);
        }
        // Reads number E01, id 9 and range 30 from those positions.
        MutilF7MemberResult result = f7.getMutilF7MemberList(plugin, back);
        assertEquals("Entity", result.getDimensionInfo().getNumber());
        assertTrue(result.isShowRange());
        assertEquals(30, result.getMemberInfos().get(0).getRange());
        assertEquals(Long.valueOf(9L), result.getMemberInfos().get(0).getId());
    }

    @Test
    public void budgetModelUsesDisclosureMemberForm() {
        // A budget model with a single Entity dimension backs a disclosure model of model type 2.
        long epm = save("epm_model", "number", "EB1", "name", "EB1", "shownumber", "EB1").getLong("id");
        long dimId = dim("epm_dimension", epm, "Entity", "Entity", 1, "epm_entitymembertree");
        long dm = save("fidm_model", "number", "DM2", "name", "DM2", "modeltype", "2", "model", epm).getLong("id");
        ModelStrategyEx strategy = new ModelStrategyEx(dm);
        DimensionInfo entity = strategy.getDim().getDimList().get(0);
        FormView view = view();
        // The last argument names dataset DS1, which reaches the form inside the parameter JSON.
        BasedataEdit single = strategy.getDimensionF7().createSingleMemberF7(view, null, entity, "entity", null, true, "DS1");
        FormShowParameter shown = view.shownForms.get(0);
        // Budget models use the disclosure single-member form, with its parameters packed as JSON
        // under inputEnityParam.
        assertEquals("fidm_singlemember", shown.getFormId());
        assertEquals(Long.valueOf(dimId), JSON.parseObject((String) shown.getCustomParam("inputEnityParam")).getLong("dimId"));
        assertEquals("DS1", JSON.parseObject((String) shown.getCustomParam("inputEnityParam")).getString("dataset"));
        DynamicObject picked = BusinessDataServiceHelper.newDynamicObject("fidm_test_pick");
        // This form returns the member under id rather than memberid.
        picked.set("id", 88L);
        single.closedCallBack(new ClosedCallBackEvent(null, picked));
        assertEquals(88L, view.getModel().getValue("entity"));
    }

    @Test
    public void budgetDatasetWithoutBusinessModelOpensMemberPicker() {
        long epm = save("epm_model", "number", "EB1", "name", "EB1", "shownumber", "EB1").getLong("id");
        dim("epm_dimension", epm, "Entity", "Entity", 1, "epm_entitymembertree");
        // The budget dataset DS1 on the same model is the one the picker must be tied to.
        long ds = save("eb_dataset", "model", epm, "number", "DS1", "name", "DS1").getLong("id");
        long dm = save("fidm_model", "number", "DM2", "name", "DM2", "modeltype", "2", "model", epm).getLong("id");
        ModelStrategyEx strategy = new ModelStrategyEx(dm);
        FormView view = view();
        // Passing dataset number DS1 makes the multi editor open the EPM member picker on click.
        strategy.getDimensionF7().createMulMemberF7(view, epm, strategy.getDim().getDimList().get(0), Arrays.asList("5"), "DS1", null, "entities", null).click();
        assertEquals("epm_memberf7", view.shownForms.get(0).getFormId());
        // The picker parameter carries the id of the eb_dataset found by number DS1 on the budget
        // model.
        assertEquals(ds, ((MemberF7Parameter) view.shownForms.get(0).getCustomParam("f7param")).getDatasetId());
    }
}
