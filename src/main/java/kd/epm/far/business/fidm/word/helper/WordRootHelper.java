/*
 * Groups and merges the root nodes of the abstract Word model, one root per content type such as
 * main body, header or footer. combine builds the list with the content root first, find picks a
 * root by content type, and append concatenates one root's children onto another. Nothing is kept
 * between calls.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * Word Root帮助类
 */
public class WordRootHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordRootHelper.class);

    /**
     * 查询Root
     *
     * @param rootNodes    WordRootNode集合
     * @param contentType 主体内容类型
     * @return WordRootNode节点
     */
    public static WordRootNode find( List<WordRootNode> rootNodes, WordConstants.WordContentType contentType) {
        // Matches on the numeric content type and returns the first match, or null when none
        // matches; rootNodes and contentType must be non-null.
        return rootNodes.stream().filter(m -> m.getContentType() == contentType.getType()).findFirst().orElse(null);
    }


    /**
     * 合并WordRootNode
     *
     * @param content
     * @param head
     * @param foot
     * @return
     */
    public static List<WordRootNode> combine(WordRootNode content, WordRootNode head, WordRootNode foot) {
        List<WordRootNode> rootNodes = new ArrayList<>(3);
        // The content root is required: without it the result is empty even if a header or footer
        // is given.
        if (content == null) {
            return rootNodes;
        }

        // Order is content, then head, then foot, each only if present, so a list may hold one to
        // three roots.
        rootNodes.add(content);
        if (head != null) {
            rootNodes.add(head);
        }
        if (foot != null) {
            rootNodes.add(foot);
        }
        return rootNodes;
    }

    /**
     * 追加
     *
     * @param first  目标
     * @param second 源
     */
    public static WordRootNode append(WordRootNode first, WordRootNode second) {
        // When either side is null the other is returned unchanged, and null only when both are.
        if (first == null && second == null) {
            return null;
        }

        if (first == null && second != null) {
            return second;
        }

        if (first != null && second == null) {
            return first;
        }

        // second's children are added after first's existing children, and the same node objects
        // stay in second's list, so later changes to them show in both roots; first itself is
        // modified and returned.
        for (WordNode wordNode : second.getChilds()) {
            first.getChilds().add(wordNode);
        }
        return first;
    }


}
