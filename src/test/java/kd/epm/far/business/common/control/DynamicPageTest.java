/*
 * The first test builds a Page with an area holding a base-data field and a combo field, plus a
 * dynamic entry with a text column, then calls updatePage. It checks that the new properties land
 * on the data's entity type, that control metadata reaches the view, and that grid columns are
 * created. The second test seeds a consolidation-scheme tree and checks that
 * CslSchemeServiceHelper leaves out a scheme bound to a permission class the user holds.
 */
package kd.epm.far.business.common.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.bcm.cslscheme.CslSchemeServiceHelper;
import kd.epm.far.business.common.control.entry.DynamicEntry;
import kd.epm.far.business.common.helper.ElementHelper;

public class DynamicPageTest extends FarTestCase {

    @SuppressWarnings("unchecked")
    @Test
    public void buildsRuntimeFieldsAndPushesTheirMetadataToTheView() {
        EntityMetadataCache.getDataEntityType("fidm_test_page").addProperty(new EntryProp("rows", new DynamicObjectType("rows")));
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fidm_test_page");
        // The view wraps a DataModel over data, so properties added at runtime show up on data's
        // entity type.
        FormView view = new FormView(new FormShowParameter(), new DataModel(data));
        Container panel = new Container();
        // The panel key "params" matches the Area key, and the grid key "rows" matches the
        // DynamicEntry; the assertions on panel items and grid actions rely on these matches.
        panel.setKey("params");
        view.addControl(panel);
        EntryGrid grid = new EntryGrid();
        grid.setKey("rows");
        view.addControl(grid);

        Page page = new Page();
        Area area = new Area("params");
        page.addArea(area);
        Map<String, Map<String, String>> dims = new HashMap<>();
        Map<String, String> entity = new HashMap<>();
        entity.put("name", "Entity");
        entity.put("number", "Entity");
        entity.put("membermodel", "bcm_entitymembertree");
        dims.put("E", entity);
        // Builds the base-data field for short number "E" from the dims map. A second call with
        // the same key returns null instead of adding a duplicate, which is why the panel ends up
        // with two items.
        Element f7 = ElementHelper.addBaseEditElement(area, "E", true, dims, view.getPageCache(), "dims");
        assertNull(ElementHelper.addBaseEditElement(area, "E", true, dims, view.getPageCache(), "dims"));
        ComboItem yes = new ComboItem();
        yes.setValue("1");
        yes.setCaption(new LocaleString("Yes"));
        area.addElement(new ComboEditElement("flag", "Flag", Arrays.asList(yes)));
        DynamicEntry entry = new DynamicEntry("rows");
        entry.addElement(new TextEditElement("Note", "note", null));
        page.addEntry(entry);
        page.updatePage(view, "rows");

        assertTrue(data.getDataEntityType().getProperties().containsKey("Entity"));
        assertTrue(data.getDataEntityType().getProperties().containsKey("flag"));
        assertTrue(((EntryProp) data.getDataEntityType().getProperty("rows")).getItemType().getProperties().containsKey("note"));
        assertEquals(2, panel.getItems().size());
        List<Map<String, Object>> items = (List<Map<String, Object>>) view.controlMetadata.get("params").get("items");
        // The field caption combines the dimension name and its short number: "Entity" and "E"
        // give "Entity(E)".
        assertEquals("Entity(E)", ((LocaleString) items.get(0).get("name")).getLocaleValue());
        assertEquals("flag", items.get(1).get("key"));
        // The first recorded action is the grid's createGridColumns call, whose first column map
        // carries the id "rows".
        Object[] gridCall = view.actions.get(0);
        assertEquals("rows.createGridColumns", gridCall[0]);
        assertEquals("rows", ((Map<String, Object>) ((Object[]) gridCall[1])[0]).get("id"));
        assertEquals(Arrays.asList("rows"), view.updatedKeys);
        assertEquals(f7, page.findElementBySign("entity"));

    }

    @Test
    public void consolidationSchemeTreeHidesSchemesWithoutPermission() {
        long model = save("bcm_model", "number", "M1", "reporttype", "1").getLong("id");
        // The tree built here is Root > A > A1, Root > B and Root > DefaultRateScheme.
        long root = scheme(model, "Root", 0L, 1);
        long a = scheme(model, "A", root, 2);
        scheme(model, "A1", a, 3);
        long b = scheme(model, "B", root, 2);
        scheme(model, "DefaultRateScheme", root, 2);
        // B is bound to permission class N, which the user holds with data_auth "1". The expected
        // children are A and DefaultRateScheme, so B is dropped.
        long none = save("bcm_permissionclass", "number", "N", "model", model).getLong("id");
        save("bcm_auth_info", "model", model, "authclass", none, "users", USER_ID, "usertype", "user", "data_auth", "1");
        save("bcm_permclass_entity", "model", model, "entityname", "bcm_cslscheme", "entityid", b, "permclass", none);

        TreeView treeView = new TreeView();
        TreeNode top = CslSchemeServiceHelper.addTreeNode2TreeView(model, true, treeView);
        assertEquals(String.valueOf(root), top.getId());
        assertEquals("A,DefaultRateScheme", names(top.getChildren()));
        assertEquals("A1", names(top.getChildren().get(0).getChildren()));
        assertEquals(String.valueOf(a), top.getChildren().get(0).getChildren().get(0).getParentid());
        assertEquals(top, treeView.getNodes().get(0));
        assertTrue(top.isIsOpened());
    }

    /**
     * Each scheme is enabled with nodetype "0", so the permission class is the only reason a node
     * is missing.
     */
    private static long scheme(long model, String number, long parent, int level) {
        return save("bcm_cslscheme", "model", model, "number", number, "name", number, "parent", parent, "level", level,
                "isenable", true, "nodetype", "0").getLong("id");
    }

    private static String names(List<TreeNode> nodes) {
        StringBuilder sb = new StringBuilder();
        // A comma goes in front of every name except the first, so A and B give "A,B".
        nodes.forEach(n -> sb.append(sb.length() == 0 ? "" : ",").append(n.getText()));
        return sb.toString();
    }
}
