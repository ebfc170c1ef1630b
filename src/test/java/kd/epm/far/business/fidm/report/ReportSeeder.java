package kd.epm.far.business.fidm.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.Jsoup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInput;

/** Seeds the smallest disclosure set-up a report needs: model, Entity dimension, template, chapters with Word content and a report-info module. */
public abstract class ReportSeeder extends FarTestCase {
    protected long modelId;
    protected long templateId;
    protected DynamicObject member;

    /** A consolidation-type model with one Entity dimension and member E01 "Alpha Co", and an enabled template that asks for the entity. */
    protected void seedModel() {
        DynamicObject bcm = save("bcm_model", "number", "BM01", "name", "BCM model");
        modelId = save("fidm_model", "number", "DM01", "name", "Disclosure", "modeltype", "1", "model", bcm.getLong("id"), "status", true).getLong("id");
        long dim = save("bcm_dimension", "model", bcm.getLong("id"), "number", "Entity", "name", "Entity", "shortnumber", "E", "dseq", 1,
                "membermodel", "bcm_entitymembertree").getLong("id");
        member = save("bcm_entitymembertree", "model", bcm.getLong("id"), "number", "E01", "name", "Alpha Co");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
        template.set("model", modelId);
        template.set("number", "T01");
        template.set("name", "Annual");
        template.set("status", "1");
        template.set("templatecatalog", save("fidm_tmplcatalog", "model", modelId, "number", "root", "name", "Templates").getLong("id"));
        DynamicObject param = template.getDynamicObjectCollection("parammembentry").addNew();
        param.set("paramdimension", dim);
        param.set("paramdimtype", "bcm_dimension");
        SaveServiceHelper.save(new DynamicObject[]{template});
        templateId = template.getLong("id");
    }

    /** A template chapter whose Word body is the given lines; a line "{{info01}}" places there, in bookmark "module" + module id, a report-info module showing the entity name. */
    protected long seedChapter(String name, int seq, String... lines) {
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        String key = null;
        if (Arrays.asList(lines).contains("{{info01}}")) {
            DynamicObject module = save("fidm_modulerepository", "model", modelId, "number", "M" + seq, "name", "info01", "type", "15", "template", templateId, "comefrom", "1");
            module.set("properties", "{\"id\":\"" + module.getLong("id") + "\",\"name\":\"info01\",\"type\":\"15\",\"specialMap\":{\"rptPrefix\":\"Entity: \",\"rptInfoNumber\":\"entity.name\"}}");
            SaveServiceHelper.save(new DynamicObject[]{module});
            key = "module" + module.getLong("id");
            DynamicObject entry = chapter.getDynamicObjectCollection("entryentity").addNew();
            entry.set("module", module.getLong("id"));
            entry.set("key", key);
        }
        Object[] values = {"model", modelId, "template", templateId, "number", "C" + seq, "name", name, "sequence", seq, "enable", "1",
                "commitstatus", "A", "url", uploadWord("/fidm/fidm_chapter/" + seq + "/c.docx", key, lines)};
        for (int i = 0; i < values.length; i += 2) {
            chapter.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return chapter.getLong("id");
    }

    protected Map<String, DimMemberInfo> members() {
        DimMemberInfo m = new DimMemberInfo();
        m.setId(member.getLong("id"));
        m.setNumber("E01");
        m.setName("Alpha Co");
        Map<String, DimMemberInfo> map = new HashMap<>();
        map.put("Entity", m);
        return map;
    }

    /** Generates a report of the template for member E01, the way the generate task does, and returns its id. */
    protected long generateReport(String name) {
        GenerateInput in = new GenerateInput();
        in.setDmModelId(modelId);
        in.setTemplateId(templateId);
        in.setReportName(name);
        in.setMembers(members());
        return DisclosureGenerateService.createReport(in, null, null, 1).getReportId();
    }

    /** The close-callback data of the job a dispatch on the view ran (what the progress form hands back). */
    protected static Map<String, Object> taskCallBack(FormView view) {
        FormShowParameter progress = view.shownForms.get(view.shownForms.size() - 1);
        Map<String, Object> back = new HashMap<>();
        back.put("taskinfo", SerializationUtils.toJsonString(JobForm.getTask((String) progress.getCustomParam("sch_taskid"))));
        return back;
    }

    protected static FormView newView() {
        return new FormView(new FormShowParameter(), null);
    }

    /** The page data a Vue payload file holds (payloads are handed over as a temp-file url). */
    protected static JSONObject vueData(JSONObject payload) {
        String url = payload.getString("ayncFileUrl");
        return JSON.parseObject(new String(DisclosureFileHelper.getFileBytes(url, true), StandardCharsets.UTF_8));
    }

    /** Stores a .docx of the given lines; the line "{{info01}}" is wrapped in bookmark key when key is set. */
    protected static String uploadWord(String path, String key, String... lines) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String line : lines) {
                XWPFParagraph p = doc.createParagraph();
                boolean mark = key != null && line.equals("{{info01}}");
                if (mark) {
                    CTBookmark b = p.getCTP().addNewBookmarkStart();
                    b.setName(key);
                    b.setId(BigInteger.ONE);
                }
                p.createRun().setText(line);
                if (mark) {
                    p.getCTP().addNewBookmarkEnd().setId(BigInteger.ONE);
                }
            }
            doc.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible text of editor HTML, blanks collapsed. */
    protected static String plain(String html) {
        return Jsoup.parse(html).text().replace('\u00a0', ' ').replaceAll(" +", " ");
    }

    /** The text of a Word document, one line per paragraph. */
    protected static String wordText(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try (XWPFDocument doc = new XWPFDocument(in)) {
            for (XWPFParagraph p : doc.getParagraphs()) {
                sb.append(p.getText()).append('\n');
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
