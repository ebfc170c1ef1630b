/*
 * Top-level node for one part of a document; contentType tells which part it holds, while type
 * stays Root. getFirst picks an existing root for a part from a list or supplies a new one.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 自定义word解析主节点（根节点、分为文档内容、文档页眉、文档页脚）
 *
 */
public class WordRootNode extends WordNode implements Serializable {

    //节点内容类型
    protected int contentType = WordConstants.WordContentType.Content.getType();

    public WordRootNode(int contentType) {
        this.type = WordConstants.WordNodeType.Root.getType();
        this.contentType = contentType;
    }

    /**
     * 查找是否已存在对应得节点，没有则新建并返回
     * @param root 根节点（文档内容、文档页眉、文档页脚）
     * @param contentType 节点类型
     * @return 根节点
     */
    public static WordRootNode getFirst(List<WordRootNode> root, int contentType) {
        // A new node is built on every call but is returned only when the list is null or empty,
        // or holds no node of that contentType. It is not added to the list, so a caller must add
        // it to find it again later.
        WordRootNode rootNode = new WordRootNode(contentType);
        if (root == null || root.size() == 0) {
            return rootNode;
        }

        // With duplicates, the first match in list order wins.
        WordRootNode first = root.stream().filter(m -> m.getContentType() == contentType).findFirst().orElse(null);
        if (first == null) {
            return rootNode;
        }

        return first;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
