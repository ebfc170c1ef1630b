/*
 * Holds a consolidation scheme tree node with a string id and a name, and converts the node and
 * all its descendants into TreeNode objects for display.
 */
package kd.epm.far.business.bcm.cslscheme;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.epm.far.business.common.control.tree.AbstractTreeNode;
import kd.epm.far.business.common.control.tree.ITreeNode;

public class CslSchemeTree extends AbstractTreeNode<String> {

    private static final long serialVersionUID = 1L;

    public CslSchemeTree(String id, String name){
        super(id, name);
    }

    public TreeNode trans2TreeNode(){
        TreeNode node = new TreeNode();
        node.setId(this.getId());
        node.setText(this.getName());
        List<ITreeNode<String>> children = this.getChildren();
        if(!children.isEmpty()){
            for(ITreeNode<String> child : children){
                // Every child must be a CslSchemeTree, or this cast throws ClassCastException.
                // Each converted child gets this node's id as its parent id.
                CslSchemeTree temp = (CslSchemeTree) child;
                TreeNode treeNode = temp.trans2TreeNode();
                if(treeNode != null) {
                    node.addChild(treeNode);
                    treeNode.setParentid(node.getId());
                }
            }
        }
        return node;
    }

}
