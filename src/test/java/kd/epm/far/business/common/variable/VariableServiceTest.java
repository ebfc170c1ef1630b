/*
 * Saves, lists, reads, checks and deletes disclosure variables of a seeded model through
 * VariableService, and checks default values through VariableCheckUtil. Variables with chapter id
 * 0 belong to the model, and those with a chapter id belong to that chapter. The dimension
 * variable needs a member of the chosen dimension, and deletion is refused while a dataset uses
 * the variable.
 */
package kd.epm.far.business.common.variable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelSeed;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.business.common.variable.util.VariableCheckUtil;

public class VariableServiceTest extends ModelSeed {

    /**
     * Type is passed as a code. In these tests 1 takes text, 2 a number, 3 a date, 4 a member id
     * plus setDimId, and 5 an enum list. Name is number plus " name", and the description is
     * empty.
     */
    private static Variable var(String number, String type, String defaultValue, long chapterId) {
        Variable v = new Variable();
        v.setNumber(number);
        v.setName(number + " name");
        v.setType(type);
        v.setDefaultValue(defaultValue);
        v.setChapterId(chapterId);
        v.setDescribe("");
        return v;
    }

    /**
     * Enum items use the same string for number and name; isDefault marks the default choice.
     */
    private static VariableEnum item(String number, boolean isDefault) {
        VariableEnum e = new VariableEnum();
        e.setNumber(number);
        e.setName(number);
        e.setIsDefault(isDefault);
        return e;
    }

    /**
     * Asserts failure before returning the message, so a call that succeeds fails the test here.
     */
    private static String message(ResultInfo r) {
        assertFalse(r.isSuccess());
        return r.getMessage();
    }

    @Test
    public void savesListsAndDeletesVariables() {
        long dm = bcmDisclosureModel();
        ModelStrategyEx strategy = new ModelStrategyEx(dm);
        // The model's second dimension; it becomes ORG's dimension, and E01 is the member sought
        // in it.
        DimensionInfo entity = strategy.getDim().getDimList().get(1);
        long member = strategy.getDimMember().findMemberByNumber("Entity", "E01").getId();

        assertTrue(VariableService.saveVariable(dm, var("RATE", "2", "0.5", 0L)).isSuccess());
        Variable dim = var("ORG", "4", String.valueOf(member), 0L);
        dim.setDimId(entity.getId());
        assertTrue(VariableService.saveVariable(dm, dim).isSuccess());
        // Chapter 7, so KIND is a chapter variable and stays out of the model-level tree.
        Variable choice = var("KIND", "5", "", 7L);
        choice.setEnums(Arrays.asList(item("A", false), item("B", true)));
        assertTrue(VariableService.saveVariable(dm, choice).isSuccess());

        // Only the chapter-0 variables ORG and RATE are listed; KIND is left out.
        assertEquals("ORG,RATE", VariableService.getVariableTreeList(dm).stream().map(m -> m.get("number")).sorted().collect(Collectors.joining(",")));
        // Saving a dimension variable also stores the member tree type of its dimension.
        assertEquals("bcm_entitymembertree", BusinessDataServiceHelper.loadSingle(dim.getId(), "fidm_disc_variable").getString("dimmembertype"));
        List<java.util.Map<String, String>> chapterVars = VariableService.getChapterTreeList(dm, 7L);
        assertEquals("KIND", chapterVars.get(0).get("number"));
        // KIND was saved with type 5, yet the chapter tree reports vartype 2.
        assertEquals("2", chapterVars.get(0).get("vartype"));
        Variable read = VariableService.getVariables(dm, 7L, null, null).get(0);
        // Enums are stored with the variable, and B keeps its default flag.
        assertEquals("B", read.getEnums().stream().filter(VariableEnum::getIsDefault).findFirst().get().getNumber());
        // Lookup by id returns ORG with the member id as its default value.
        assertEquals(Arrays.asList("ORG", String.valueOf(member)), VariableService.getVariables(dm, Collections.singletonList(dim.getId()))
                .stream().flatMap(v -> Arrays.asList(v.getNumber(), v.getDefaultValue()).stream()).collect(Collectors.toList()));

        // Rules: unique numbers, known members.
        assertTrue(message(VariableService.saveVariable(dm, var("RATE", "1", "x", 0L))).contains("已存在"));
        // checkSave rejects 999 because no member with that id exists in the dimension.
        Variable badDim = var("ORG2", "4", "999", 0L);
        badDim.setDimId(entity.getId());
        assertTrue(message(VariableService.checkSave(dm, badDim)).contains("维度成员不存在"));

        // A variable bound to a dataset cannot be deleted; an unused one can.
        long rate = QueryServiceHelper.queryOne("fidm_disc_variable", "id", new QFilter("number", "=", "RATE").toArray()).getLong("id");
        // The dataset is named Sales so the refusal message can be matched by name.
        long ds = save("fidm_dataset", "number", "DS1", "name", "Sales").getLong("id");
        save("fidm_dataset_variable", "dataset", ds, "variable", rate);
        // RATE is bound to the dataset, so deletion fails and the message names Sales.
        assertTrue(message(VariableService.deleteVariable(dm, Collections.singletonList(rate))).contains("Sales"));
        // ORG is used by no dataset, so it is deleted and its row is gone.
        assertTrue(VariableService.deleteVariable(dm, Collections.singletonList(dim.getId())).isSuccess());
        assertFalse(QueryServiceHelper.exists("fidm_disc_variable", new QFilter("id", "=", dim.getId()).toArray()));
    }

    @Test
    public void importCheckRejectsBadDefaults() {
        // A disclosure model record over a bcm_model numbered B, which is all valid() is given
        // here.
        DynamicObject model = save("fidm_model", "number", "DM", "model", save("bcm_model", "number", "B").getLong("id"));
        // A minus sign and a thousands separator are accepted in a numeric default.
        VariableCheckUtil.valid(var("N1", "2", "-1,234.5", 0L), model);
        Variable choice = var("E1", "5", "C", 0L);
        choice.setEnums(Arrays.asList(item("A", false), item("B", true)));
        // Each case must throw KDBizException: letters in a number, 29 February in the non-leap
        // year 2023, "$" in text, and an enum default C that is not among A and B. fail names the
        // case that passed.
        for (Variable bad : new Variable[]{var("N2", "2", "12a", 0L), var("D2", "3", "2023-02-29", 0L), var("T1", "1", "a$b", 0L), choice}) {
            try {
                VariableCheckUtil.valid(bad, model);
                fail(bad.getNumber());
            } catch (KDBizException expected) {
            }
        }
    }
}
