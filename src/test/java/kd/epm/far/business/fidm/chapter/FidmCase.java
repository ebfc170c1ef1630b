package kd.epm.far.business.fidm.chapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;

/** Shared seeding for the chapter, template and editor job tests. */
public abstract class FidmCase extends FarTestCase {

    /** A disclosure model over consolidation model CM01 (Entity E: E1, E2; Account A: A1, A2); returns its id. */
    protected static long model() {
        long bcm = save("bcm_model", "number", "CM01", "shownumber", "CM01", "name", "cm").getLong("id");
        String[][] dims = {{"Entity", "E", "bcm_entitymembertree", "E1", "E2"}, {"Account", "A", "bcm_accountmembertree", "A1", "A2"}};
        for (int i = 0; i < 2; i++) {
            String[] d = dims[i];
            long dim = save("bcm_dimension", "model", bcm, "number", d[0], "name", d[0], "shortnumber", d[1], "membermodel", d[2], "dseq", i + 1).getLong("id");
            for (int j = 3; j < 5; j++) {
                save(d[2], "model", bcm, "dimension", dim, "number", d[j], "name", d[j], "dseq", j);
            }
        }
        return save("fidm_model", "number", "DM01", "name", "dm", "modeltype", "1", "model", bcm, "status", "C").getLong("id");
    }

    /** A consolidation dataset (type "1" single value, "2" multi-row; chapter 0: public). */
    protected static long dataset(long model, String number, String type, long chapterId, String expression) {
        long id = save("fidm_dataset", "discmodel", model, "number", number, "name", number, "type", type, "status", "1",
                "scope", chapterId > 0 ? "2" : "1", "chapterid", chapterId, "currentstyle", "1").getLong("id");
        save("fidm_dataset_single", "dataset", id, "datasrctype", "1", "datasrcid", load(model, "fidm_model").getLong("model.id"),
                "expression", expression, "value", "FMONEY", "defvalue", "1".equals(type) ? "1" : null);
        return id;
    }

    /** A template T1 under the root template catalog. */
    protected static long template(long model) {
        DynamicObject root = TemplateCatalogHelper.addCatalogRoot(model, DiscTemplateCatalogTypeEnum.TMPL_CATALOG);
        return save("fidm_template", "model", model, "number", "T1", "name", "t", "templatecatalog", root.getLong("id"), "outputtype", "1").getLong("id");
    }

    /** A .docx of paragraphs ("#" in front: a level-1 title); the first inside a bookmark unless bookmark is null. */
    protected static byte[] docx(String bookmark, String... paragraphs) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : paragraphs) {
                XWPFParagraph p = doc.createParagraph();
                if (text.startsWith("#")) {
                    p.setStyle("2");
                }
                if (bookmark != null) {
                    CTBookmark b = p.getCTP().addNewBookmarkStart();
                    b.setName(bookmark);
                    b.setId(BigInteger.ONE);
                }
                p.createRun().setText(text.replace("#", ""));
                if (bookmark != null) {
                    p.getCTP().addNewBookmarkEnd().setId(BigInteger.ONE);
                    bookmark = null;
                }
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a .docx's paragraphs, joined by "|". */
    protected static String text(byte[] docx) {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            return doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("|"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload an editor page reads from the temp .json file of a file result. */
    protected static JSONObject vue(JSONObject fileResult) {
        return JSON.parseObject(new String(file(fileResult.getString("ayncFileUrl"), true), StandardCharsets.UTF_8));
    }

    /** The message of the KDBizException the call throws; null when it throws none. */
    protected static String failure(Runnable call) {
        try {
            call.run();
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    protected static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static boolean exists(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter(field, "=", value).toArray());
    }

    /** An attachment's (temp false) or temp file's bytes. */
    protected static byte[] file(String url, boolean temp) {
        return DisclosureFileHelper.getFileBytes(url, temp);
    }

    protected static String upload(String path, byte[] data) {
        return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(data));
    }

    /** Adds a module entry row (module, key) to a saved chapter and saves it. */
    protected static DynamicObject addModule(DynamicObject chapter, long moduleId, String key) {
        DynamicObject row = chapter.getDynamicObjectCollection("entryentity").addNew();
        row.set("module", moduleId);
        row.set("key", key);
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return chapter;
    }
}
