// Stand-in for the host platform: keeps its nodes, checked, focused and expanded ids.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<String> expandedIds = new ArrayList<>();
    private String focusId;

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
    }

    public void checkNode(TreeNode node) { treeState.getCheckedNodeIds().add(node.getId()); }
    public void focusNode(TreeNode node) { focusId = node.getId(); }
    public void expand(String nodeId) { expandedIds.add(nodeId); }
    public TreeState getTreeState() { return treeState; }
    public List<TreeNode> getNodes() { return nodes; }
    public String getFocusId() { return focusId; }
    public List<String> getExpandedIds() { return expandedIds; }
}
