/*
 * Merges a list of Word files into one document in sequence order and returns it as bytes. merge
 * opens each file's stream, takes the first readable file as the base and appends each later one
 * after a page break, noting unreadable or unmergeable files in the caller's tips list. When all
 * are joined, generateTOC finds the first run containing "Table of Contents", restyles it as a
 * centred heading and calls addTocFields to append a table-of-contents field.
 * WordRepairHelper.repair then runs before the document is written out.
 */
package kd.epm.far.business.fidm.word;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.word.dto.MergeDocFileItem;
import kd.epm.far.business.fidm.word.helper.WordRepairHelper;
import kd.epm.far.business.fidm.word.poi.PoiOoxmlUpdateUtil;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;

public class MergeDocUtils {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeDocUtils.class);


    /**
     * 按序号合并文档
     */
    public static byte[] merge(List<MergeDocFileItem> fileItems, List<String> tips) {


        // A null list gives null; an empty list also ends in null because no document is ever
        // created.
        if (fileItems == null) {
            return null;
        }

        // Sorts the caller's list in place by ascending seq, e.g. seqs 3, 1, 2 are merged in the
        // order 1, 2, 3.
        if (fileItems.size() > 1) {
            fileItems.sort(new Comparator<MergeDocFileItem>() {
                @Override
                public int compare(MergeDocFileItem o1, MergeDocFileItem o2) {
                    return o1.getSeq() - o2.getSeq();
                }
            });
        }


        try {
            NiceXWPFDocument newDoc = null;
            for (int i = 0; i < fileItems.size(); i++) {
                MergeDocFileItem item = fileItems.get(i);
                InputStream in = null;
                try {
                    in = DisclosureFileHelper.getFileInputStream(item.getUrl(), item.getTempFile());
                    // A file is appended only once a base exists; if the first file failed, newDoc
                    // is still null and the next readable file becomes the base.
                    if (i != 0 && newDoc != null) {
                        // The page-break paragraph is added before the next file is parsed, so it
                        // remains even when that file then fails.
                        XWPFParagraph p = newDoc.createParagraph();
                        XWPFRun r = p.createRun();
                        r.addBreak(BreakType.PAGE);

                        try {
                            NiceXWPFDocument sub = new NiceXWPFDocument(in);
                            newDoc = newDoc.merge(sub);
                        }catch (Exception exception){
                            // A failed file is skipped rather than fatal: its name and the
                            // localized message go into tips, which must therefore be non-null.
                            String fileName= item.getName();
                            String msg = ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "epm-far-business");
                            tips.add(fileName + ":" + msg);
                        }

                    } else {

                        try {
                            newDoc = new NiceXWPFDocument(in);
                        }catch (Exception exception){
                            String fileName= item.getName();
                            String msg = ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "epm-far-business");
                            tips.add(fileName + ":" + msg);
                        }
                    }
                } finally {
                    // An exception from close itself reaches the outer handler and aborts the
                    // whole merge.
                    if (in != null) {
                        in.close();
                    }
                }
            }

            if (newDoc == null) {
                return null;
            }

            // Runs after all content is merged; its failures are only logged, so the merged
            // document is still returned.
            generateTOC(newDoc);

            WordRepairHelper.repair(newDoc);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newDoc.write(baos);
            return baos.toByteArray();
        } catch (KDBizException kdEx) {
            throw kdEx;

        } catch (Exception ex) {
            String msg = ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "epm-far-business");

            logger.error(msg, ex);

            throw new KDBizException(msg);
        }
    }

    /**
     * 生成目录
     */
    private static void generateTOC(XWPFDocument document) {
        try {
            //生成目录
            String findText = "Table of Contents";
            String replaceText = ResManager.loadKDString("目  录", "MergeDocPlugin_1", "epm-far-business");
            boolean flag = false;
            // Only the first run containing the marker is changed; flag breaks both loops, leaving
            // later occurrences alone.
            for (XWPFParagraph p : document.getParagraphs()) {
                List<XWPFRun> runs = p.getRuns();

                for (XWPFRun r : runs) {

                    int pos = r.getTextPosition();
                    String text = r.getText(pos);

                    if (text == null) {
                        continue;
                    }
                    if (text.contains(findText)) {
                        text = text.replace(findText, replaceText);
                        p.setAlignment(ParagraphAlignment.CENTER);
                        r.setText(text, 0);
                        r.setBold(true);
                        r.setFontSize(24);
                        r.setItalic(false);
                        r.setUnderline(UnderlinePatterns.NONE);
                        r.getCTR().getRPr().addNewHighlight().setVal(STHighlightColor.WHITE);
                        CTShd ctShd = r.getCTR().getRPr().addNewShd();
                        // 清除底纹填充色
                        ctShd.setFill(null);

                        addTocFields(p, "TOC \\o \"1-3\" \\h \\z \\u"); // 生成目录表

                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }

            // Field updates on open are enforced only when a TOC field was inserted.
            if (flag){
                //打开文档时强制更新域
                document.enforceUpdateFields();
            }

        }catch (Exception ex){
            logger.error("generateTOC fail",ex);
        }

    }

    /**
     * 生成目录。
     *
     * @param paragraph 段落
     * @param fieldName 域代码
     */
    private static void addTocFields(XWPFParagraph paragraph, String fieldName){
        try {
            // Appends a line break, then a simple TOC field marked dirty so Word recomputes it,
            // showing a light-gray placeholder line until then.
            paragraph.getCTP().addNewR().addNewBr();
            CTSimpleField ctSimpleField = paragraph.getCTP().addNewFldSimple();
            ctSimpleField.setInstr(fieldName);
            ctSimpleField.setDirty(PoiOoxmlUpdateUtil.getOn());
            CTR ctr = ctSimpleField.addNewR();
            ctr.addNewT().setStringValue(ResManager.loadKDString("请您单击本行文本，鼠标右键选择快捷菜单中的\"更新域\"，生成最新目录", "MergeDocPlugin_2", "epm-far-business"));
            CTRPr ctrPr = ctr.getRPr() == null ? ctr.addNewRPr() : ctr.getRPr();
            ctrPr.addNewHighlight().setVal(STHighlightColor.LIGHT_GRAY);

            // 添加“目录”后换行符
            paragraph.getCTP().addNewR().addNewBr();

            // 在目录后添加一个分页符
            XWPFRun r = paragraph.createRun();
            r.addBreak(BreakType.PAGE);

        }catch (Exception ex){
            // Errors are only logged, so generateTOC still keeps the restyled heading and enforces
            // field updates when the field could not be added.
            logger.error("addTocFields fail",ex);
        }

    }
}
