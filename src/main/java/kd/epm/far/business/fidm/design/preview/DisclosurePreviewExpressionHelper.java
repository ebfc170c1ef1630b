/*
 * Finds calculation expressions in a Word document, an HTML tree or both, calculates each distinct
 * expression in parallel, and writes the results back. excute converts both sources into
 * WordRootNode trees and turns each top-level table or paragraph that holds expressions into a
 * PreviewExpressionGroup via getTableInput or getWordInput. It then gathers the unique strings
 * with getExpressionList. Each string runs on the expression thread pool; a CountDownLatch holds
 * the caller until all tasks end, and the ConcurrentHashMap of results feeds
 * WpsPluginExpressionHelper.resetWordData and WebPluginExpressionHelper.resetHtmlData. Progress
 * goes through DisclosurePreviewHelper.addProgressIns, with taskAllIns split evenly over the
 * expressions.
 */
package kd.epm.far.business.fidm.design.preview;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.calculate.ExpressionCalculateService;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.ExpressionResult;
import kd.epm.far.business.common.thread.ThreadPoolService;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.design.dto.expression.PreviewExpressionGroup;
import kd.epm.far.business.fidm.design.dto.expression.PreviewExpressionItem;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.web.WebPluginExpressionHelper;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginExpressionHelper;
import kd.epm.far.business.fidm.wpsplugin.dto.WpsPluginExpressionResetInput;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 公告表达式计算
 */
public class DisclosurePreviewExpressionHelper {

    /**
     * logger
     */
    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePreviewExpressionHelper.class);

    /**
     * 公告表达式计算
     *
     * @param previewInput 入参
     * @param createWord 是否创建文件
     * @param sourceHtmlNode htmlNode
     * @param taskConsumer 任务消费端
     * @param taskAllIns 任务进度值
     * @return 文件位置 及 已计算好的htmlNode
     */
    public static Tuple<String, HtmlNode> excute(PreviewInput previewInput,
                                                boolean createWord,
                                                HtmlNode sourceHtmlNode,
                                                Consumer<TaskMessage> taskConsumer, Double taskAllIns) {
        //表达式组
        List<PreviewExpressionGroup> expressionGroups = new ArrayList<>(100);
        // Stays null when createWord is false. It is kept even when getWordData yields no root
        // node, and is later handed to resetWordData as the document to fill.
        NiceXWPFDocument wordDocumemnt = null;
        //一个是word节点集合 一个是html
        List<WordRootNode> rootNodeList = new ArrayList<>(2);
        //获取文档
        if (createWord) {
            // getWordData returns the parsed node tree in p1 and the POI document in p2; the third
            // element is not used here.
            kd.epm.far.common.common.Tuple<WordRootNode, NiceXWPFDocument, String> wordData = WpsPluginExpressionHelper.getWordData(previewInput);
            wordDocumemnt = wordData.p2;
            WordRootNode rootNode = wordData.p1;
            //有数据才进行处理
            if (rootNode != null) {
                rootNodeList.add(rootNode);
            }
        }
        if (sourceHtmlNode != null) {
            // The HTML tree is converted into the same WordRootNode model so that one loop can
            // scan both sources. When a Word root exists, it is added first.
            WordRootNode rootNode = WebPluginExpressionHelper.getHtmlData(sourceHtmlNode);
            if (rootNode != null) {
                rootNodeList.add(rootNode);
            }
        }

        //循环筛选数据
        for (WordRootNode rootNode : rootNodeList) {
            // Only direct children of each root are examined. Table and paragraph nodes become
            // groups, other node kinds are ignored, and groups without items are dropped so later
            // steps only see non-empty groups.
            for (WordNode wordNode : rootNode.getChilds()) {
                if (wordNode instanceof WordTableNode) {
                    //获取行列数据,生成批量读取参数
                    PreviewExpressionGroup expressionInput = getTableInput(wordNode);
                    if (expressionInput != null
                            && expressionInput.getItems().size() > 0) {
                        expressionGroups.add(expressionInput);
                    }
                } else if (wordNode instanceof WordParagraphNode) {
                    PreviewExpressionGroup expressionInput = getWordInput(wordNode);
                    if (expressionInput != null
                            && expressionInput.getItems().size() > 0) {
                        expressionGroups.add(expressionInput);
                    }
                }
            }
        }
        //业务处理
        //构造可以并发查询的参数对象
        Set<String> expressionStrList = getExpressionList(expressionGroups);
        //无 跳过
        if (expressionGroups.isEmpty()) {
            // No group means there is no expression, so the whole taskAllIns share of progress is
            // reported at once and null is returned. Because every kept group has items, reaching
            // the division below means the set is non-empty.
            DisclosurePreviewHelper.addProgressIns(taskConsumer, taskAllIns);
            return null;
        }
        //总进度/表达式数量
        Double taskIns = taskAllIns / expressionStrList.size();
        //执行相关的查询 结果通过map获取，多个线程同时写入
        Map<String, ExpressionResult> expressionMap =
                new ConcurrentHashMap<String, ExpressionResult>(expressionStrList.size());

        // Read once, so every task sends the same cache start key that was generated with this
        // PreviewInput.
        String cacheStartKeyStr = previewInput.getCacheStartKey();

        //并发计算相关的表达式
        CountDownLatch latch = new CountDownLatch(expressionStrList.size());


        // Each distinct string is submitted once. For example, three cells holding the same
        // formula plus one other formula give two tasks. With taskAllIns 10.0, each successful
        // task adds 5.0, which sums to 10.0.
        for (String expression : expressionStrList) {
            //执行计算 查询数据
            ThreadPoolService.runInExpressionCalculateThread(() -> {
                try {
                    // Each task builds its own ExpressionInput and ExpressionCalculateService.
                    // What the tasks share is read from previewInput and cacheStartKeyStr.
                    ExpressionInput expressionInput = new ExpressionInput();
                    expressionInput.setDmModelId(previewInput.getDmModelId());
                    expressionInput.setChapterId(previewInput.getChapterId());
                    //维度成员及权限
                    expressionInput.setDimensionInfos(previewInput.getDimensionInfos());
                    //公式
                    expressionInput.setSource(expression);
                    //缓存有效启动流水
                    expressionInput.setCacheStartKey(cacheStartKeyStr);

                    ExpressionCalculateService expressionCalculateService = new ExpressionCalculateService();
                    ExpressionResult result = expressionCalculateService.getResult(expressionInput);
                    // A null result, or a result whose getResult is null, is left out of the map.
                    // Entries are keyed by the expression string itself.
                    if (result != null && result.getResult() != null) {
                        expressionMap.put(expression, result);
                    }
                    //进度
                    DisclosurePreviewHelper.addProgressIns(taskConsumer, taskIns);
                    //减1
                    latch.countDown();
                } catch (Exception e1) {
                    //减1
                    latch.countDown();
                    // countDown appears in both the try and catch paths, so a task that throws
                    // still releases its latch count. Such a task only logs the error and adds no
                    // progress.
                    logger.error(
                            "DM ThreadPoolService.runInExpressionCalculateThread error", e1);
                }
            });
        }
        //在当前线程等待，直至异步方法执行完
        try {
            // Blocks until every submitted expression has counted down. An interrupt is logged,
            // the interrupt flag is restored and the preview fails.
            latch.await();
        } catch (InterruptedException e) {
            logger.error(
                    "DM ThreadPoolService.runInExpressionCalculateThread Interrupted", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        //循环赋值 查询的数据赋值到对应的单元格
        if (expressionMap.size() == 0) {
            // When no expression produced a value, nothing is written back: no new document is
            // built and null is returned, even if a Word file or HTML tree was supplied.
            return null;
        }
        String newDocTempUrl = null;
        if (createWord) {
            //填充词条
            WpsPluginExpressionResetInput expressionResetInput = new WpsPluginExpressionResetInput();
            // resetWordData receives the POI document, the file name, the URL prefix and the
            // result map. Its return value becomes the first element of the tuple.
            expressionResetInput.setFileName(previewInput.getFileName());
            expressionResetInput.setUrlPrefix(previewInput.getUrlPrefix());
            expressionResetInput.setWordDocumemnt(wordDocumemnt);
            //结果列表
            expressionResetInput.setExpressionMap(expressionMap);
            //获取生成的文档地址
            newDocTempUrl = WpsPluginExpressionHelper.resetWordData(expressionResetInput);
        }
        HtmlNode newSourceHtmlNode = null;
        if (sourceHtmlNode != null) {
            // The HTML tree is filled from the same map, so an expression found in both sources is
            // calculated once and applied to both.
            newSourceHtmlNode = WebPluginExpressionHelper.resetHtmlData(sourceHtmlNode, expressionMap);
        }

        // Either element may be null: the URL when createWord is false, and the node when no
        // sourceHtmlNode was given.
        return new Tuple<>(newDocTempUrl, newSourceHtmlNode);
    }

    /**
     * 获取表达式集合
     *
     * @param expressionGroups 表达式组
     * @return 表达式集合
     */
    private static Set<String> getExpressionList(List<PreviewExpressionGroup> expressionGroups) {
        // The HashSet removes duplicates across all groups. Parent items, whose text is a whole
        // cell or paragraph, are included next to their child expressions. For example, a cell
        // with the runs "Total: " and X, where only X holds a flag, adds both "Total: X" and X.
        Set<String> expressionList = new HashSet<>(1000);
        for (PreviewExpressionGroup group : expressionGroups) {
            for (PreviewExpressionItem item : group.getItems()) {
                expressionList.add(item.getExpresstion());
            }
        }
        return expressionList;
    }

    /**
     * 获取表格节点数据
     */
    private static PreviewExpressionGroup getTableInput(WordNode wordNode) {
        // excute passes only nodes it has checked with instanceof, so this cast holds.
        WordTableNode tableNode = (WordTableNode) wordNode;
        if (tableNode == null) {
            return null;
        }

        List<PreviewExpressionItem> allItemList = new ArrayList<>(100);

        // Rows must hold only cells and cells only paragraphs, because both are cast without a
        // type check. Paragraph children, by contrast, are filtered by instanceof.
        for (WordNode wordRowNode : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode) wordRowNode;
            for (WordNode wordCellNode : rowNode.getChilds()) {
                WordTableCellNode cellNode = (WordTableCellNode) wordCellNode;
                //单元格的所有表达式
                List<String> expresstionStrs = new ArrayList<String>(10);
                //单元格的文本内容
                StringBuilder cellContent = new StringBuilder();
                //有文本的数量
                int sum = 0;
                //文本对象
                for (WordNode wordParagraphNode : cellNode.getChilds()) {
                    WordParagraphNode paragraphNode = (WordParagraphNode) wordParagraphNode;
                    //段落内的文本对象
                    for (WordNode wordTextNode : paragraphNode.getChilds()) {
                        // Each non-empty text run is appended to cellContent and counted in sum.
                        // It is also added to expresstionStrs when containsDs finds a flag in it,
                        // so sum counts every text run, not just runs holding expressions.
                        if (wordTextNode instanceof WordTextNode) {
                            WordTextNode textNode = (WordTextNode) wordTextNode;
                            if (StringUtils.isNotEmpty(textNode.getContent())) {
                                if (ExpressionDsFlagEnum.containsDs(textNode.getContent()) != null) {
                                    expresstionStrs.add(textNode.getContent());
                                }
                                cellContent.append(textNode.getContent());
                                sum += 1;
                            }
                        }
                    }
                }
                // Items are built per cell, so each cell gets its own parent and child set, and
                // indexes restart at 0 for every cell.
                List<PreviewExpressionItem> items = createPreviewExpressionItems(expresstionStrs, cellContent.toString(), sum);
                if (items.size() > 0) {
                    allItemList.addAll(items);
                }
            }
        }

        PreviewExpressionGroup tableItem = new PreviewExpressionGroup();
        //1 为表格数据
        tableItem.setType("1");
        // The group is returned even when no cell yielded items; excute drops it by checking the
        // item count.
        tableItem.setItems(allItemList);
        return tableItem;
    }


    /**
     * 生成数据信息
     *
     * @param expressionStrs 表达式集合
     * @param allContent 总表达式内容
     * @param sum 总数量
     * @return 生成的表达式对象
     */
    private static List<PreviewExpressionItem> createPreviewExpressionItems(List<String> expressionStrs,
                                                                            String allContent, int sum) {
        //表达式对象
        List<PreviewExpressionItem> items = new ArrayList<>(10);
        //无内容 直接返回
        if (expressionStrs.size() == 0 && StringUtils.isEmpty(allContent)) {
            // An empty list results when the text has no content and no run holds an expression.
            return items;
        }
        //只有一个有文本的单元，且只有一个表达式内容 直接生成一个表达式对象
        if (expressionStrs.size() == 1 && sum == 1) {
            // Example: a cell whose only non-empty run is one expression has sum 1, so it becomes
            // a single item at index 0 with no parent. Here the full text and the expression are
            // the same string.
            PreviewExpressionItem item = createPreviewExpressionItem(expressionStrs.get(0));
            if (item != null) {
                item.setIndex(0);
                items.add(item);
                return items;
            }
        }
        //多个文本与表达式组合起来
        PreviewExpressionItem parent = createPreviewExpressionItem(allContent);
        // Otherwise, the joined text becomes the parent at index 0 when containsDs accepts it. If
        // only the join of several runs holds a flag, this parent is the only item produced.
        if (parent != null) {
            parent.setIndex(0);
            items.add(parent);
        }
        // Children are numbered from 1 in run order, counting only the runs
        // createPreviewExpressionItem accepts. Without a parent, children keep these indexes but
        // get no parentId.
        int index = 1;
        for (String expression : expressionStrs) {
            PreviewExpressionItem item = createPreviewExpressionItem(expression);
            if (item != null) {
                item.setIndex(index);
                if (parent != null) {
                    item.setParentId(parent.getId());
                }
                items.add(item);
                index += 1;
            }
        }

        return items;
    }


    /**
     * 创建表达式对象
     *
     * @param content 完整内容
     * @return 单个表达式对象
     */
    private static PreviewExpressionItem createPreviewExpressionItem(String content) {
        //无表达式
        if (ExpressionDsFlagEnum.containsDs(content) == null) {
            // Content in which ExpressionDsFlagEnum.containsDs finds no flag yields null, and both
            // call sites skip null items.
            return null;
        }
        //组合对象
        PreviewExpressionItem item = new PreviewExpressionItem();
        // Index 0 is only a default; createPreviewExpressionItems sets the real position.
        item.setIndex(0);
        item.setExpresstion(content);
        return item;

    }


    /**
     * 获取段落节点数据
     */
    private static PreviewExpressionGroup getWordInput(WordNode wordNode) {
        WordParagraphNode paragraphNode = (WordParagraphNode) wordNode;
        // excute passes only nodes already checked as WordParagraphNode, so this cast holds.
        if (paragraphNode == null) {
            return null;
        }
        //段落的所有表达式
        List<String> expresstionStrs = new ArrayList<String>(10);
        //段落的文本内容
        StringBuilder cellContent = new StringBuilder();
        //有文本的数量
        int sum = 0;
        //段落内的文本对象
        for (WordNode wordTextNode : paragraphNode.getChilds()) {
            // Applies the same run rules as a table cell to the paragraph as a whole: every
            // non-empty text run counts in sum, and only flagged runs become separate expressions.
            if (wordTextNode instanceof WordTextNode) {
                WordTextNode textNode = (WordTextNode) wordTextNode;
                if (StringUtils.isNotEmpty(textNode.getContent())) {
                    if (ExpressionDsFlagEnum.containsDs(textNode.getContent()) != null) {
                        expresstionStrs.add(textNode.getContent());
                    }
                    cellContent.append(textNode.getContent());
                    sum += 1;
                }
            }
        }
        // Unlike the table path, the items are set without a size check, and excute discards
        // groups whose item list is empty.
        List<PreviewExpressionItem> items = createPreviewExpressionItems(expresstionStrs, cellContent.toString(), sum);
        PreviewExpressionGroup tableItem = new PreviewExpressionGroup();
        //0为段落数据
        tableItem.setType("0");
        tableItem.setItems(items);
        return tableItem;
    }

}
