// Stand-in for the host platform.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String icon;
    private boolean isOpened;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    /** A node that has children gets an empty child list, a leaf none. */
    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        if (hasChildren) {
            children = new ArrayList<>();
        }
    }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Calls the action on this node and its descendants down to maxLevel levels below it. */
    public void iterate(int maxLevel, Consumer<TreeNode> action) {
        action.accept(this);
        if (maxLevel > 0 && children != null) {
            for (TreeNode c : children) {
                c.iterate(maxLevel - 1, action);
            }
        }
    }
}
