/*
 * Walks parsed Word trees, turns template placeholders into disclosure module JSON objects, and
 * rewrites the text nodes so that each converted placeholder carries a module bookmark. The public
 * entry visits each root's top-level paragraphs and the paragraphs held directly in table cells.
 * Each paragraph's text nodes are split on double-brace placeholders and on embedded module nodes.
 * One counter map is created per public call; it numbers modules per type, so names keep rising
 * across all roots. The trees are changed in place, so callers must run this before serialising
 * the nodes.
 */
package kd.epm.far.business.fidm.template.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.template.convert.dto.TemplateTextSplitDto;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.business.fidm.word.helper.WordModuleNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class DisclosureTemplateModuleHelper {

    /**
     * The moduleMap made here is the only counter for the call, so a second call on the same roots
     * starts numbering again at 01. Modules are returned in document order, root by root.
     */
    public static List<JSONObject> createModuelList(List<WordRootNode> rootNodes, boolean isConvertModule) {
        List<JSONObject> moduleList = new ArrayList<JSONObject>(100);
        Map<String, Integer> moduleMap = new LinkedHashMap<>(100);
        for (WordRootNode rootNode : rootNodes) {
            List<JSONObject> modules = createModuelList(rootNode, moduleMap, isConvertModule);
            if (modules.size() > 0) {
                moduleList.addAll(modules);
            }
        }
        return moduleList;
    }

    /**
     * Only direct table and paragraph children of the root are visited; any other node type yields
     * no modules.
     */
    private static List<JSONObject> createModuelList(WordRootNode rootNode, Map<String, Integer> moduleMap, boolean isConvertModule) {
        List<JSONObject> moduleList = new ArrayList<JSONObject>(100);
        for (WordNode wordNode : rootNode.getChilds()) {
            if (wordNode instanceof WordTableNode) {
                List<JSONObject> modules = createModuelList((WordTableNode) wordNode, moduleMap, isConvertModule);
                if (modules.size() > 0) {
                    moduleList.addAll(modules);
                }
            } else if (wordNode instanceof WordParagraphNode) {
                WordParagraphNode paragraphNode = (WordParagraphNode) wordNode;
                List<JSONObject> modules = createModuelList(paragraphNode, moduleMap, isConvertModule);
                if (modules.size() > 0) {
                    moduleList.addAll(modules);
                }
            }
        }
        return moduleList;
    }

    /**
     * Descends table, row, cell and then paragraph. A paragraph nested deeper than a cell's direct
     * children, or a child of an unexpected type at any level, is not visited.
     */
    private static List<JSONObject> createModuelList(WordTableNode tableNode, Map<String, Integer> moduleMap, boolean isConvertModule) {
        List<JSONObject> moduleList = new ArrayList<JSONObject>(100);
        for (WordNode rowWordNode : tableNode.getChilds()) {
            if (rowWordNode instanceof WordTableRowNode) {
                WordTableRowNode rowNode = (WordTableRowNode) rowWordNode;
                for (WordNode cellWordNode : rowNode.getChilds()) {
                    if (cellWordNode instanceof WordTableCellNode) {
                        WordTableCellNode cellNode = (WordTableCellNode) cellWordNode;
                        for (WordNode paragraphWordNode : cellNode.getChilds()) {
                            if (paragraphWordNode instanceof WordParagraphNode) {
                                List<JSONObject> modules = createModuelList((WordParagraphNode) paragraphWordNode, moduleMap, isConvertModule);
                                if (modules.size() > 0) {
                                    moduleList.addAll(modules);
                                }
                            }
                        }
                    }
                }
            }
        }
        return moduleList;
    }

    /**
     * Rewrites one paragraph in place and returns its new modules in text order. The index is
     * advanced by hand, not with an iterator, because one text node may be replaced by several
     * nodes during the walk.
     */
    private static List<JSONObject> createModuelList(WordParagraphNode paragraphNode, Map<String, Integer> moduleMap, boolean isConvertModule) {
        List<TemplateTextSplitDto> moduleList = new ArrayList<TemplateTextSplitDto>(100);
        int index = 0;
        while (index < paragraphNode.getChilds().size()) {
            // From here on index already points past the current node, so the current node sits at
            // index - 1.
            WordNode wordNode = paragraphNode.getChilds().get(index++);
            if (wordNode instanceof WordTextNode) {
                WordTextNode source = (WordTextNode) wordNode;
                List<WordModuleNode> chartNodes = WordModuleNodeHelper.getWordModuleNodes(source);

                //不转换图表，清除content
                if (!isConvertModule) {
                    source.getChilds().removeAll(chartNodes);
                    chartNodes = new ArrayList<WordModuleNode>(1);
                }

                List<TemplateTextSplitDto> dtoList = createModuelList(source, moduleMap);

                // Dtos for embedded module nodes are appended after the ones split from the text,
                // so their modules come last for this text node.
                if (chartNodes.size() > 0) {
                    for (WordModuleNode wordModuleNode : chartNodes) {
                        TemplateTextSplitDto chartModule = createModule(moduleMap, wordModuleNode);
                        if (chartModule != null) {
                            dtoList.add(chartModule);
                        }
                    }
                    //图表占位符去掉
                    source.getChilds().removeAll(chartNodes);
                }
                for (TemplateTextSplitDto dto : dtoList) {
                    if (dto.getModule() != null) {
                        moduleList.add(dto);
                    }
                }
                // With a single dto the node is kept. If that dto has a module, the node's content
                // becomes the placeholder and it takes the bookmark; a single plain dto leaves the
                // node as it is.
                if (dtoList.size() == 0) {
                    continue;
                } else if (dtoList.size() == 1) {
                    setBookmark(source, dtoList.get(0));
                } else {
                    // Several dtos with no module among them means the text held only unmatched
                    // braces, so the node stays unchanged.
                    TemplateTextSplitDto moduleDto = (TemplateTextSplitDto) dtoList.stream().filter(m -> m.getModule() != null).findFirst().orElse(null);
                    if (moduleDto == null) {
                        continue;
                    }
                    List<WordTextNode> newTextNodes = merge(source, dtoList);
                    // Replaces the node at index - 1 with the merged nodes; inserting them
                    // backwards at one position keeps their order. Example: a node at position 2
                    // (index 3) merged into three nodes fills positions 2 to 4, and index becomes
                    // 3 + 3 - 1 = 5, the next original node.
                    paragraphNode.getChilds().remove(index - 1);
                    for (int i = newTextNodes.size() - 1; i >= 0; i--) {
                        paragraphNode.getChilds().add(index - 1, newTextNodes.get(i));
                    }
                    index = index + newTextNodes.size() - 1;
                }
            }
        }
        return moduleList.stream().map(m -> m.getModule()).collect(Collectors.toList());
    }

    /**
     * Plain text gathers in one node until a module dto arrives. The module dto flushes that node
     * and adds a node of its own holding only the placeholder and bookmark. Only the first flushed
     * plain node keeps the children copied from source; later plain nodes and every module node
     * have their children cleared, so the source's children appear once. Example: dtos "ab", a
     * module, then "cd" give "ab" (with children), "{{N01}}", "cd".
     */
    private static List<WordTextNode> merge(WordTextNode source, List<TemplateTextSplitDto> dtoList) {
        if(dtoList == null || dtoList.size() == 0) {
            return new ArrayList<>(1);
        }

        List<WordTextNode> wordTextNodes = new ArrayList<>(dtoList.size());
        WordTextNode cur = copyTextNode(source);
        boolean childreIsSet = false;
        for (TemplateTextSplitDto dto : dtoList) {
            if (dto.getModule() != null) {
                if (StringUtils.isNotEmpty(cur.getContent())) {
                    if(childreIsSet) {
                        cur.getChilds().clear();
                    } else {
                        childreIsSet = true;
                    }
                    wordTextNodes.add(cur);
                    cur = copyTextNode(source);
                }
                WordTextNode moduleTextNode = copyTextNode(source);
                moduleTextNode.getChilds().clear();
                moduleTextNode.setContent(dto.getText());
                setBookmark(moduleTextNode, dto);
                wordTextNodes.add(moduleTextNode);
            } else {
                cur.setContent(cur.getContent() + dto.getText());
            }
        }
        if (StringUtils.isNotEmpty(cur.getContent())) {
            if(childreIsSet) {
                cur.getChilds().clear();
            }
            wordTextNodes.add(cur);
        }
        return wordTextNodes;
    }

    /**
     * Copies the node through the JSON copy helper, then blanks id, content and bookmarks, so the
     * copy keeps only the source's other properties.
     */
    private static WordTextNode copyTextNode(WordTextNode source) {
        WordTextNode cur = (WordTextNode) WordNodeJsonHelper.copyEx(source, WordTextNode.class);
        cur.setBookMarkKeys(new ArrayList<>(1));
        cur.setId("");
        cur.setContent("");
        return cur;
    }

    /**
     * Does nothing for a dto without a module. Otherwise reads bookmark.key from the module JSON,
     * with "" if absent, replaces any existing bookmarks with that single key, and sets the
     * placeholder text.
     */
    private static void setBookmark(WordTextNode textNode, TemplateTextSplitDto dto) {
        if (dto == null) {
            return;
        }
        if (dto.getModule() == null) {
            return;
        }

        String bookmark = DisclosureJsonHelper.getValue(dto.getModule(), "bookmark", "key", "");
        textNode.setBookMarkKeys(Collections.singletonList(bookmark));
        textNode.setContent(dto.getText());
    }

    /**
     * Splits content on "{{". A later piece whose text before its first "}}" equals a module name
     * becomes a module dto carrying the generated name; any text after "}}" becomes a plain dto.
     * Unmatched pieces get "{{" back and stay plain. Example: "ab{{N}}cd{{zz", where N is a module
     * name, gives "ab", module "{{N01}}" (first of its type), "cd", "{{zz".
     */
    private static List<TemplateTextSplitDto> createModuelList(WordTextNode textNode, Map<String, Integer> moduleMap) {
        List<TemplateTextSplitDto> dtoList = new ArrayList<>(100);
        String content = textNode.getContent();
        if (StringUtils.isEmpty(content)) {
            return dtoList;
        }
        // The limit of -1 keeps empty trailing pieces, so text ending in "{{" still yields an
        // empty piece that is restored as "{{".
        String[] splitStrs = content.split("\\{\\{", -1);
        for (int i = 0; i < splitStrs.length; i++) {
            if (i != 0) {
                String item = splitStrs[i];
                JSONObject module = null;

                int begin = 0;
                int end = item.indexOf("}}");
                // end is 0 for "{{}}" and -1 when no closing braces follow; both skip the lookup
                // and fall through to plain text. Since begin is 0, the substring is simply the
                // text before "}}".
                if (begin < end && begin >= 0) {
                    String itemName = item.substring(begin, end - begin);
                    ModuleEnum moduleEnum = getModuleEnumByName(itemName);
                    if (moduleEnum != null) {
                        module = createModule(moduleMap, moduleEnum);
                        if (module != null) {
                            TemplateTextSplitDto dto = new TemplateTextSplitDto();
                            dto.setModule(module);
                            dto.setText("{{" + module.getString("name") + "}}");
                            dtoList.add(dto);

                            if (item.length() > end + 2) {
                                TemplateTextSplitDto dto2 = new TemplateTextSplitDto();
                                dto2.setModule(null);
                                dto2.setText(item.substring((end + 2), item.length()));
                                dtoList.add(dto2);
                            }
                        }
                    }
                }
                // Also reached when the name matches but no default module JSON exists, so the
                // original text is kept.
                if (module == null) {
                    item = "{{" + item;
                    TemplateTextSplitDto dto = new TemplateTextSplitDto();
                    dto.setModule(null);
                    dto.setText(item);
                    dtoList.add(dto);
                }

            } else if (StringUtils.isNotEmpty(splitStrs[i])) {
                //保留第一个占位符之前的文本
                TemplateTextSplitDto dto = new TemplateTextSplitDto();
                dto.setModule(null);
                dto.setText(splitStrs[i]);
                dtoList.add(dto);
            }
        }
        return dtoList;
    }


    /**
     * Maps an embedded module node to a module by its trimmed type. The loop has no break, so the
     * last enum with an equal type wins. A blank or unknown type gives null and leaves the counter
     * untouched.
     */
    private static TemplateTextSplitDto createModule(Map<String, Integer> moduleMap, WordModuleNode wordModuleNode) {
        if (wordModuleNode == null || StringUtils.isEmpty(wordModuleNode.getModuleType())) {
            return null;
        }
        ModuleEnum moduleEnum = null;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(wordModuleNode.getModuleType().trim())) {
                moduleEnum = value;
            }
        }
        JSONObject module = createModule(moduleMap, moduleEnum);
        if(module == null) {
            return null;
        }
        TemplateTextSplitDto dto = new TemplateTextSplitDto();
        dto.setModule(module);
        dto.setText("{{" + module.getString("name") + "}}");
        return dto;
    }


    /**
     * Numbers modules per type: the first of a type gets 1 and the next gets 2. The counter is
     * advanced before the default JSON is loaded, so a type with no default still uses up a
     * number.
     */
    private static JSONObject createModule(Map<String, Integer> moduleMap, ModuleEnum moduleEnum) {
        if (moduleEnum == null) {
            return null;
        }
        Integer cur = moduleMap.get(moduleEnum.getType());
        if (cur == null) {
            cur = 1;
        } else {
            cur = cur + 1;
        }
        moduleMap.put(moduleEnum.getType(), cur);

        return createModule(moduleEnum, cur);
    }

    /**
     * The number and name are the enum's number and name plus the index padded to two digits: 7
     * gives "07", 12 gives "12", 123 gives "123". The id is a new global id, and the bookmark name
     * is derived from that id and attached to the module JSON by the helper.
     */
    private static JSONObject createModule(ModuleEnum moduleEnum, int index) {
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum, false);
        if (module == null) {
            return null;
        }
        //补充 书签，编号，名称
        Long moduleId = GlobalIdUtil.genGlobalLongId();
        String indexStr = (index < 10) ? "0" + index : String.valueOf(index);

        module.put("id", moduleId.toString());
        module.put("number", moduleEnum.getNumber() + indexStr);
        module.put("name", moduleEnum.getName() + indexStr);

        String bookmarkKey = WordBookmarkHelper.createBookmarName(moduleId);
        WordBookmarkHelper.createBookmarkNode(module, bookmarkKey);

        return module;
    }

    /**
     * Matching is exact and case-sensitive. The two report section types are never matched, so
     * placeholders using their names stay plain text.
     */
    private static ModuleEnum getModuleEnumByName(String name) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(value.getType())) {
                continue;
            }
            if (ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(value.getType())) {
                continue;
            }
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }


}
