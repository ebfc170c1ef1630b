/*
 * Tests how PermClassReportHelper, PermClassChapterRepositoryHelper and PermClassTemplateHelper
 * derive the current user's permission values. bcm_auth_info grants USER_ID a data_auth value per
 * permission class. PermClassEntityHelper.savePermClass binds a class to a catalog, chapter or
 * chapter group. Reports, templates and chapters then take their value from the class on
 * themselves or on their containing catalog. Objects with no bound class come out as "3" in these
 * assertions.
 */
package kd.epm.far.business.fidm.perm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;

public class PermClassTreeTest extends FarTestCase {

    @Test
    public void readOnlyCatalogCapsItsTemplatesReportsAndChapters() {
        // Every test builds its own disclosure model, so ids and classes do not leak between
        // tests.
        long dm = save("fidm_model", "number", "DM1", "modeltype", "1").getLong("id");
        long readClass = save("bcm_permissionclass", "number", "R", "app", "fidm", "fidmmodel", dm).getLong("id");
        long noneClass = save("bcm_permissionclass", "number", "N", "app", "fidm", "fidmmodel", dm).getLong("id");
        // Class R carries data_auth "2" and class N carries "1" for this user.
        save("bcm_auth_info", "fidmmodel", dm, "authclass", readClass, "users", USER_ID, "usertype", "user", "data_auth", "2");
        save("bcm_auth_info", "fidmmodel", dm, "authclass", noneClass, "users", USER_ID, "usertype", "user", "data_auth", "1");
        long root = save("fidm_tmplcatalog", "model", dm, "catalogtype", "1", "number", "root", "sequence", 0).getLong("id");
        long readCat = save("fidm_tmplcatalog", "model", dm, "catalogtype", "1", "number", "C1", "parent", root, "sequence", 1).getLong("id");
        long openCat = save("fidm_tmplcatalog", "model", dm, "catalogtype", "1", "number", "C2", "parent", root, "sequence", 2).getLong("id");
        // Only catalog C1 gets a class; root and C2 stay unbound, so T1 falls under R while T2
        // does not.
        PermClassEntityHelper.savePermClass("fidm_tmplcatalog", readCat, dm, readClass);
        long t1 = save("fidm_template", "model", dm, "number", "T1", "templatecatalog", readCat).getLong("id");
        long t2 = save("fidm_template", "model", dm, "number", "T2", "templatecatalog", openCat).getLong("id");
        long c1 = save("fidm_chapter", "model", dm, "number", "CH1").getLong("id");
        long c2 = save("fidm_chapter", "model", dm, "number", "CH2").getLong("id");
        // Only chapter CH2 is bound to class N.
        PermClassEntityHelper.savePermClass("fidm_chapter", c2, dm, noneClass);
        // Both reports list CH1 and CH2, so they differ only by their template's catalog.
        long r1 = report(dm, t1, c1, c2);
        long r2 = report(dm, t2, c1, c2);

        List<DisclosureTreeDto> tree = PermClassReportHelper.getReportTreeList(dm, "1");
        // The expected order is catalogs by sequence, then templates; T1 at index 3 takes class
        // type "2" from C1.
        assertEquals(Arrays.asList("root", "C1", "C2", "T1", "T2"), tree.stream().map(DisclosureTreeDto::getNumber).collect(Collectors.toList()));
        assertEquals("2", tree.get(3).getPermClassType());
        // r1 is capped at "2" by T1's catalog, while r2, whose template sits in unbound C2, gets
        // "3".
        assertEquals("2", PermClassReportHelper.getReportPerm(r1));
        assertEquals("3", PermClassReportHelper.getReportPerm(r2));
        // CH1 has no class of its own, so its value within each report equals the report's value.
        assertEquals("2", PermClassReportHelper.getReportChapterPerm(dm, r1, c1));
        assertEquals("3", PermClassReportHelper.getReportChapterPerm(dm, r2, c1));
        // CH2 is dropped from r2's valid chapters because of its class N, leaving only CH1.
        assertEquals(Collections.singletonList(c1), PermClassReportHelper.getValiadChaptersByReport(dm, r2));
        // Asking for the tree again in the same request gives the same tree.
        assertEquals(5, PermClassReportHelper.getReportTreeList(dm, "1").size());
    }

    @Test
    public void chapterInForbiddenRepositoryCatalogHasNoPermission() {
        long dm = save("fidm_model", "number", "DM1", "modeltype", "1").getLong("id");
        long noneClass = save("bcm_permissionclass", "number", "N", "app", "fidm", "fidmmodel", dm).getLong("id");
        save("bcm_auth_info", "fidmmodel", dm, "authclass", noneClass, "users", USER_ID, "usertype", "user", "data_auth", "1");
        long root = save("fidm_chaptergroup", "model", dm, "catalogtype", "1", "number", "root", "sequence", 0).getLong("id");
        long hidden = save("fidm_chaptergroup", "model", dm, "catalogtype", "1", "number", "G1", "parent", root, "sequence", 1).getLong("id");
        // The class is bound to group G1, not to the chapter; the chapter gets value "1" only
        // through the group it belongs to.
        PermClassEntityHelper.savePermClass("fidm_chaptergroup", hidden, dm, noneClass);
        long chapter = save("fidm_chapter", "model", dm, "number", "CH1", "group", hidden).getLong("id");

        assertEquals("1", PermClassChapterRepositoryHelper.getChapterRepositoryPerm(dm, chapter));
    }

    @Test
    public void catalogListsOfTwoTypesInOneRequestStayApart() {
        long dm = save("fidm_model", "number", "DM1", "modeltype", "1").getLong("id");
        // Two roots with different catalog types in the same model.
        save("fidm_tmplcatalog", "model", dm, "catalogtype", "1", "number", "fidmRoot", "sequence", 0);
        save("fidm_tmplcatalog", "model", dm, "catalogtype", "2", "number", "farRoot", "sequence", 0);

        // Each call returns only catalogs of the requested type, even when both run in the same
        // request.
        assertEquals("fidmRoot", PermClassTemplateHelper.getTemplateCatalogList(dm, "1").get(0).getNumber());
        assertEquals("farRoot", PermClassTemplateHelper.getTemplateCatalogList(dm, "2").get(0).getNumber());
    }

    /**
     * Adds one entryentity row per chapter id given. The id is read after saving, which is when
     * the new report receives it.
     */
    private static long report(long dm, long template, long... chapters) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        r.set("model", dm);
        r.set("template", template);
        for (long c : chapters) {
            r.getDynamicObjectCollection("entryentity").addNew().set("chapter", c);
        }
        SaveServiceHelper.save(new DynamicObject[]{r});
        return r.getLong("id");
    }
}
