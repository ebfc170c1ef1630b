/*
 * Tests importing Word files into disclosure templates. getWordFile pulls the docx entries out of
 * an uploaded zip, and createChapter turns each Word file into chapters. With splitting on, the
 * first file's title paragraphs become separate chapters of the given template, its {{...}}
 * placeholders become module references, and the second file gets a new template of its own.
 * Without splitting, the two files become chapters of the given template and no template is added.
 * The chapters helper renders a template's chapters as number:name in sequence order so results
 * can be compared as one string.
 */
package kd.epm.far.business.fidm.template;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.template.convert.DisclosureTemplateImportService;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;

public class DisclosureTemplateImportServiceTest extends FidmCase {

    private static String chapters(long tpl) {
        return QueryServiceHelper.query("fidm_chapter", "number,name", new QFilter("template", "=", tpl).toArray(), "sequence").stream()
                .map(c -> c.getString("number") + ":" + c.getString("name")).collect(Collectors.toList()).toString();
    }

    @Test
    public void importsZippedWordFilesSplitByTitleIntoTemplates() throws Exception {
        long model = model();
        long tpl = template(model);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The txt entry is not a Word file, so getWordFile keeps only the two docx entries and
            // the count comes out as 2.
            String[] names = {"a.docx", "readme.txt", "b.docx"};
            byte[][] data = {docx(null, "#Part A", "value {{数据点}} end", "#Part B", "text"), {1}, docx(null, "plain")};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(data[i]);
            }
        }
        TemplateUploadFile upload = new TemplateUploadFile();
        upload.setFileType(".zip");
        upload.setUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(out.toByteArray()), "up", DisclosureFileHelper.getUrlPrefix(), ".zip"));
        List<ZipFileItem> files = DisclosureTemplateImportService.getWordFile(Collections.singletonList(upload));
        assertEquals(2, files.size());

        TemplateUploadParam param = new TemplateUploadParam();
        param.setDmModelId(model);
        param.setTemplateId(tpl);
        param.setSplit(true);
        // Splitting is on with split item "2", and the expected chapters are cut at the two
        // #-prefixed title lines of the first document.
        param.setSplititem("2");
        // Module conversion turns the {{...}} placeholder in the first document into a module
        // repository row of type "1" that the chapter references through a bookmark key.
        param.setConvertmodule(true);
        param.setZipFileItems(files);
        assertTrue(DisclosureTemplateImportService.createChapter(param));

        // Chapter numbers run 001, 002 in document order, and each name is the title text without
        // the leading #.
        assertEquals("[001:Part A, 002:Part B]", chapters(tpl));
        DynamicObject first = QueryServiceHelper.queryOne("fidm_chapter", "id,url", new QFilter("number", "=", "001").and("template", "=", tpl).toArray());
        assertTrue(text(file(first.getString("url"), false)).contains("Part A"));
        DynamicObjectCollection refs = load(first.getLong("id"), "fidm_chapter").getDynamicObjectCollection("entryentity");
        assertEquals(1, refs.size());
        DynamicObject module = load(refs.get(0).getLong("module.id"), "fidm_modulerepository");
        assertEquals("1", module.getString("type"));
        // The chapter entry's key must equal the bookmark key stored in the module's JSON
        // properties, which ties the reference to the bookmark in the Word body.
        assertEquals(refs.get(0).getString("key"), JSON.parseObject(module.getString("properties")).getJSONObject("bookmark").getString("key"));
        // The second file became its own template numbered ReportNumber02 and named b after its
        // file name; it has no title lines, so it holds one chapter with the default body name.
        DynamicObject copy = QueryServiceHelper.queryOne("fidm_template", "id,name", new QFilter("number", "=", "ReportNumber02").toArray());
        assertEquals("b", copy.getString("name"));
        assertEquals("[001:正文]", chapters(copy.getLong("id")));
    }

    @Test
    public void importsSeveralFilesIntoOneTemplateWithoutSplitting() {
        long model = model();
        long tpl = template(model);
        TemplateUploadParam param = new TemplateUploadParam();
        param.setDmModelId(model);
        param.setTemplateId(tpl);
        for (String name : new String[]{"first", "second"}) {
            ZipFileItem item = new ZipFileItem();
            item.setFileName(name + ".docx");
            // Each file contains a title line, yet with splitting left unset the chapters are
            // named from the file names, first and second.
            item.setUrl(upload("/up/" + name, docx(null, "#Title", name)));
            param.getZipFileItems().add(item);
        }
        DisclosureTemplateImportService.createChapter(param);
        assertEquals("[001:first, 002:second]", chapters(tpl));
        // Only the original template exists afterwards, so an unsplit import adds no templates.
        assertEquals(1, QueryServiceHelper.query("fidm_template", "id", null).size());
    }
}
