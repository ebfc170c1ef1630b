/*
 * Walks template catalogs through their lifecycle. Each model gets a single root, and child
 * catalogs need a unique number and name. Long numbers and levels are derived from a catalog's
 * position in the tree, and catalogs can be moved, renamed and deleted. Deleting a catalog removes
 * its child catalogs and reassigns their templates to the root. The second test checks that
 * deleting a catalog whose number holds an underscore leaves the children of a sibling with a
 * similar number.
 */
package kd.epm.far.business.fidm.template;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.template.dto.TempCatalog;

public class TemplateCatalogHelperTest extends FidmCase {

    @Test
    public void addsMovesRenamesAndDeletesCatalogs() {
        long model = model();
        long root = TemplateCatalogHelper.addCatalogRoot(model, DiscTemplateCatalogTypeEnum.TMPL_CATALOG).getLong("id");
        // Adding the root a second time returns the existing root instead of creating another one.
        assertEquals(root, TemplateCatalogHelper.addCatalogRoot(model, DiscTemplateCatalogTypeEnum.TMPL_CATALOG).getLong("id"));
        long a = (Long) TemplateCatalogHelper.addCatalog(model, "A", "a", root, 0, "").getData();
        long b = (Long) TemplateCatalogHelper.addCatalog(model, "B", "b", root, 0, "").getData();
        long a1 = (Long) TemplateCatalogHelper.addCatalog(model, "A1", "a1", a, 0, "").getData();
        // A number containing a dot is rejected, and so is the name b, which is already used under
        // the same parent.
        assertFalse(TemplateCatalogHelper.addCatalog(model, "A.2", "x", a, 0, "").isSuccess());
        assertFalse(TemplateCatalogHelper.addCatalog(model, "C", "b", root, 0, "").isSuccess());
        long tpl = save("fidm_template", "model", model, "number", "T", "templatecatalog", a1, "outputtype", "1").getLong("id");

        List<TempCatalog> all = TemplateCatalogHelper.getCatalogs(model, null, false);
        TempCatalog ca1 = all.stream().filter(c -> c.getId() == a1).findFirst().get();
        // The long number joins the ancestors' numbers from the root with dots, and the level
        // counts depth below the root, so root.A.A1 sits at level 2.
        assertEquals("root.A.A1", ca1.getLongNumber());
        assertEquals(2, ca1.getLevel());
        // Adding A1 under A turned A's leaf flag off.
        assertFalse(load(a, "fidm_tmplcatalog").getBoolean("isleaf"));

        // Moving b by 1 returns a's id, the sibling b moved past, and b's sequence becomes 1.
        assertEquals((Object) a, TemplateCatalogHelper.moveCatalog(model, b, 1).getData());
        assertEquals(1, load(b, "fidm_tmplcatalog").getInt("sequence"));
        assertTrue(TemplateCatalogHelper.updateCatalog(model, a, "renamed", 0, "").isSuccess());
        // The root catalog cannot be deleted.
        assertFalse(TemplateCatalogHelper.deleteCatalog(model, root).isSuccess());

        assertTrue(TemplateCatalogHelper.deleteCatalog(model, a).isSuccess());
        // Template T was filed under A1, a child of A; after A is deleted it points at the root
        // and A1 no longer exists.
        assertEquals(root, load(tpl, "fidm_template").getLong("templatecatalog.id"));
        assertNull(load(a1, "fidm_tmplcatalog"));
        // Only root and b are left, so the list holds two entries.
        assertEquals(2, TemplateCatalogHelper.getCatalogs(model, null, true).size());
    }

    @Test
    public void deletingCatalogWithUnderscoreKeepsSimilarSiblingsChildren() {
        long model = model();
        long root = TemplateCatalogHelper.addCatalogRoot(model, DiscTemplateCatalogTypeEnum.TMPL_CATALOG).getLong("id");
        long a = (Long) TemplateCatalogHelper.addCatalog(model, "A_1", "a", root, 0, "").getData();
        long b = (Long) TemplateCatalogHelper.addCatalog(model, "AB1", "b", root, 0, "").getData();
        long b1 = (Long) TemplateCatalogHelper.addCatalog(model, "B1", "b1", b, 0, "").getData();

        assertTrue(TemplateCatalogHelper.deleteCatalog(model, a).isSuccess());
        // Deleting A_1 must not remove B1, which is a child of AB1.
        assertNotNull(load(b1, "fidm_tmplcatalog"));
    }
}
