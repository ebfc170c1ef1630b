/*
 * Reads a Word file named by a zip entry, cuts its body into one or more pieces, and turns each
 * piece into a new Word document plus the modules found in it. Parsing yields header, footer and
 * body roots. The body is either kept whole or split at its top heading level. Each piece is
 * recombined with the same header and footer, passed to DisclosureTemplateModuleHelper to rewrite
 * placeholders, and only then serialised. A failure while building a piece aborts the call with a
 * business exception; a failure opening or parsing the file is logged and an empty list comes
 * back.
 */
package kd.epm.far.business.fidm.template.convert;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.template.convert.dto.TemplateContentNodeDto;
import kd.epm.far.business.fidm.template.convert.dto.TemplateSplitWordDto;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.helper.WordParagraphNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordRootHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class DisclosureTemplateSplitFileHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureTemplateSplitFileHelper.class);


    /**
     * A splititem of "2" asks for a heading split; any other value, null included, keeps the body
     * as a single piece. isConvertModule is passed on to module creation.
     */
    public static List<TemplateSplitWordDto> splitWord(ZipFileItem zipFileItem, String splititem, boolean isConvertModule) {
        List<TemplateSplitWordDto> templateSplitWordDtos = new ArrayList<>(100);
        //获取文件
        try (InputStream in = DisclosureFileHelper.getFileInputStream(zipFileItem.getUrl(), zipFileItem.isTempFile())) {

            WordConvert wordConvert = new WordConvert();
            List<WordRootNode> rootNodes = wordConvert.fromWord(in);

            //分离页眉页脚正文
            WordRootNode headRoot = WordRootHelper.find(rootNodes, WordConstants.WordContentType.Head);
            WordRootNode footRoot = WordRootHelper.find(rootNodes, WordConstants.WordContentType.Foot);
            WordRootNode contentRoot = WordRootHelper.find(rootNodes, WordConstants.WordContentType.Content);
            // With no body root an empty list is returned, and try-with-resources still closes the
            // stream.
            if (contentRoot == null) {
                return templateSplitWordDtos;
            }

            //拆分文档
            List<TemplateContentNodeDto> newContentRoots = new ArrayList<TemplateContentNodeDto>(100);
            if ("2".equalsIgnoreCase(splititem)) {
                // If no top-level paragraph has a positive title style, the heading split falls
                // back to a single piece.
                int titleLevel = getMaxTitleStyle(contentRoot);
                if (titleLevel <= 0) {
                    newContentRoots = splitByContent(contentRoot);
                } else {
                    newContentRoots = splitByTitleLevel(contentRoot, titleLevel);
                }
            } else {
                newContentRoots = splitByContent(contentRoot);
            }

            for (TemplateContentNodeDto item : newContentRoots) {
                try {
                    //合并页眉页脚
                    List<WordRootNode> newRootNodes = WordRootHelper.combine(item.getContent(), headRoot, footRoot);

                    //生成组件列表
                    List<JSONObject> moduelList = DisclosureTemplateModuleHelper.createModuelList(newRootNodes, isConvertModule);
                    //生成WORD
                    byte[] fileData = wordConvert.toWord(newRootNodes);

                    TemplateSplitWordDto dto = new TemplateSplitWordDto();
                    dto.setFileData(fileData);
                    dto.setModuleList(moduelList);
                    dto.setFileName(item.getFileName());
                    templateSplitWordDtos.add(dto);
                } catch (KDBizException kdBizException) {
                    throw kdBizException;
                } catch (Exception ex) {
                    logger.error("splitWord error TemplateContentNodeDto item ", ex);
                    throw new KDBizException(String.valueOf(ex.getMessage()));
                }
            }
            return templateSplitWordDtos;

        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            logger.error("splitWord error ", ex);
            return templateSplitWordDtos;
        }

    }

    /**
     * Starts a new piece at each top-level paragraph whose title style equals titleStyle; that
     * heading opens the piece and names it. Content before the first heading forms its own piece,
     * named by its first paragraph with non-empty text, and a heading with empty text likewise
     * takes the next paragraph's name. Tables join the current piece, and other node types are
     * dropped. Nodes are moved by reference, not copied. Example: [p1, H1, p2, table, H2] gives
     * [p1], [H1, p2, table] and [H2].
     */
    private static List<TemplateContentNodeDto> splitByTitleLevel(WordRootNode rootNode, int titleStyle) {
        List<TemplateContentNodeDto> rootNodes = new ArrayList<TemplateContentNodeDto>(100);
        String fileName = "";
        WordRootNode newRoot = new WordRootNode(WordConstants.WordContentType.Content.getType());
        for (WordNode wordNode : rootNode.getChilds()) {
            if (wordNode instanceof WordTableNode) {
                newRoot.getChilds().add(wordNode);
            } else if (wordNode instanceof WordParagraphNode) {
                WordParagraphNode paragraphNode = (WordParagraphNode) wordNode;
                if (paragraphNode.getTitleStyle() == titleStyle) {
                    // An empty piece is never emitted, so a heading as the very first node does
                    // not create an empty file.
                    if (newRoot.getChilds().size() > 0) {
                        TemplateContentNodeDto dto = new TemplateContentNodeDto();
                        dto.setContent(newRoot);
                        dto.setFileName(fileName);
                        rootNodes.add(dto);
                    }
                    newRoot = new WordRootNode(WordConstants.WordContentType.Content.getType());
                    fileName = getTitleString(paragraphNode);
                    newRoot.getChilds().add(wordNode);
                } else {
                    if (StringUtils.isEmpty(fileName)) {
                        fileName = getTitleString(paragraphNode);
                    }
                    newRoot.getChilds().add(wordNode);
                }
            }
        }

        if (newRoot.getChilds().size() > 0) {
            TemplateContentNodeDto dto = new TemplateContentNodeDto();
            dto.setContent(newRoot);
            dto.setFileName(fileName);
            rootNodes.add(dto);
        }

        return rootNodes;
    }

    /**
     * Returns the same body root as the only piece, named with a localized resource string.
     */
    private static List<TemplateContentNodeDto> splitByContent(WordRootNode rootNode) {
        List<TemplateContentNodeDto> rootNodes = new ArrayList<TemplateContentNodeDto>(100);
        TemplateContentNodeDto dto = new TemplateContentNodeDto();
        dto.setContent(rootNode);
        dto.setFileName(ResManager.loadKDString("正文", "DisclosureServiceHelper_27", "epm-far-business", new Object[0]));
        rootNodes.add(dto);
        return rootNodes;
    }


    /**
     * Takes the title text from the helper with a length argument of 40 and removes every brace,
     * so placeholder braces never reach a file name. Null or empty text is returned as it is.
     */
    private static String getTitleString(WordParagraphNode paragraphNode) {
        String fileName = WordParagraphNodeHelper.getString(paragraphNode, 40);
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        return fileName.replace("{", "").replace("}", "");
    }


    /**
     * Returns the smallest positive title style among top-level paragraphs, or 0 if there is none.
     * The 10000 start means no match, and any result of 1000 or more is also treated as none.
     * Example: styles 3, 2 and 5 give 2.
     */
    private static int getMaxTitleStyle(WordRootNode rootNode) {
        int titleStyle = 10000;
        for (WordNode wordNode : rootNode.getChilds()) {
            if (wordNode instanceof WordParagraphNode) {
                WordParagraphNode paragraphNode = (WordParagraphNode) wordNode;
                if (paragraphNode.getTitleStyle() > 0 && paragraphNode.getTitleStyle() < titleStyle) {
                    titleStyle = paragraphNode.getTitleStyle();
                }
            }
        }
        if (titleStyle >= 1000) {
            titleStyle = 0;
        }
        return titleStyle;
    }
}
