/*
 * Wraps a root node and mirrors it into a platform TreeView. Lookups go through an id-to-node map
 * filled once by walking the whole tree on the first searchByNodeId, buildEntryTree or loadtoNode
 * call; nodes added or removed later are not in the map. buildEntryTree copies every node into the
 * view. loadtoNode copies only the branches that must be open to show a target node and the view's
 * checked nodes, then restores focus and checks.
 */
package kd.epm.far.business.common.control.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.epm.far.common.common.Recorder;

import org.apache.commons.lang3.tuple.Pair;

public class TreeModel<E extends ITreeNode<?>> implements Serializable {



    private static final long serialVersionUID = 1L;



    private E root;

    /**
     * Keyed by node id; when ids repeat, the node visited later in pre-order replaces the earlier
     * entry.
     */
    private Map<String, ITreeNode<?>> dict = new HashMap<>();

    private boolean isBuiltDict = false;



    public TreeModel(E root){

        Objects.requireNonNull(root);

        this.root = root;
    }

    public E getRoot() {
        return root;
    }


    public E searchByNodeId(String nodeId){

        if(!isBuiltDict){
            buildNodeDictionary();
        }
        return (E) dict.get(nodeId);
    }


    private void buildNodeDictionary(){

        cycleIterateNode(root);

        isBuiltDict = true;
    }

    private void cycleIterateNode(ITreeNode<?> node){

        dict.put(node.getId(), node);

        for(ITreeNode<?> n : node.getChildren()){

            cycleIterateNode(n);
        }

    }

    /**
     * Throws a business exception when pNodeId is not in the map. Matching descendants of that
     * node are collected in pre-order; the root is tested separately and, if it matches, is listed
     * first.
     */
    public List<E> seekAllChildrenIf(String pNodeId, Predicate<E> p){

        ITreeNode<?> node = this.searchByNodeId(pNodeId);
        checkNode(node, pNodeId);

        Recorder<List<E>> r = new Recorder(new ArrayList<>());

        if(p.test(root)){
            r.getRecord().add(root);
        }

        cycleSeekAllNodes(node,p,r);

        return r.getRecord();
    }
    /**
     * 循环遍历符合条件的节点
     * */
    private void cycleSeekAllNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r){

        node.getChildren().forEach(child -> {
            if(p.test((E) child)){
                r.getRecord().add((E) child);
            }
            cycleSeekAllNodes(child,p,r);
        });
    }


    private void cycleNode(ITreeNode<?> pNode, Consumer<ITreeNode<?>> cs){

        pNode.getChildren().forEach(child -> {
            cs.accept(child);
            cycleNode(child,cs);
        });
    }


    /**
     * The localized message has the missing id substituted through String.format.
     */
    private void checkNode(ITreeNode<?> node, String nodeId){

        if(node == null){

            throw new KDBizException(
                    String.format(ResManager.loadKDString("传入的节点ID：%s在树中不存在。", "TreeModel_0", "epm-far-business",
                            new Object[0]), nodeId));
        }

    }


    public TreeNode buildEntryTree(TreeView tree) {

        if(!isBuiltDict){
            this.buildNodeDictionary();
        }

        tree.deleteAllNodes();
        // This node is filled in place as the model root rather than added as a child, so it
        // becomes the view's top node.
        TreeNode troot = new TreeNode();

        //构建树形结构
        cloneTreeNode(true, troot, root);

        tree.addNode(troot);

        return troot;
    }


    /**
     * TreeNode构建
     * */
    private void cloneTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode) {


        TreeNode pNode = parentNode;

        if(isRoot){
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            // Only non-leaf nodes get a child list, giving later addChild calls an empty list to
            // fill.
            if(!currNode.isLeaf()){
                parentNode.setChildren(new ArrayList<>());
            }
        }else{

            // The new view node records the parent's id and whether the model node has children,
            // is attached to the parent, and becomes the parent for the recursion below.
            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
            child.setIsOpened(currNode.isOpened());
            parentNode.addChild(child);
            pNode = child;
        }

        for(ITreeNode<?> c : currNode.getChildren()){
            cloneTreeNode(false, pNode,c);
        }
    }


    public Map<String, ITreeNode<?>> getDict() {
        return dict;
    }


    public Pair<TreeNode, Set<String>> loadtoNode(TreeView tree, String nodeId) {

        if(!isBuiltDict){
            this.buildNodeDictionary();
        }

        // Checked ids are read before deleteAllNodes clears the view, so they can be checked again
        // afterwards.
        List<String> selectedNodeId = tree.getTreeState().getCheckedNodeIds();

        tree.deleteAllNodes();
        TreeNode troot = new TreeNode();

        //查询需要展开的节点
        ITreeNode<?> find = dict.get(nodeId);

        Set<String> openedNodeIdSets = new HashSet<>();

        // Every ancestor of the target is added to the open set. For example, target C under B
        // under root A gives {B, A}, plus C itself if it has children.
        ITreeNode<?> parent = find.getParent();

        while(parent!=null){

            openedNodeIdSets.add(parent.getId());

            parent = parent.getParent();
        }

        if(!find.isLeaf()){
            openedNodeIdSets.add(find.getId());
        }

        //已选中节点的父节点也需要展开

        if(!selectedNodeId.isEmpty()){

            for (String s : selectedNodeId) {
                // Only the ancestors of a checked node are added, not the node itself, so it
                // becomes visible but stays collapsed.
                if(!openedNodeIdSets.contains(s)){

                    find = dict.get(s);
                    parent = find.getParent();

                    while(parent!=null){

                        // Climbing stops at the first ancestor already in the set, because every
                        // id in the set already has all its ancestors there.
                        if(openedNodeIdSets.contains(parent.getId())){
                            break;
                        }

                        openedNodeIdSets.add(parent.getId());
                        parent = parent.getParent();
                    }

                }

            }

        }

        loadOpenedTreeNode(true, troot, root, openedNodeIdSets);

        // The focus node carries only the id, which is what the view matches on.
        TreeNode focusNode = new TreeNode();
        focusNode.setId(nodeId);

        tree.addNode(troot);

        openedNodeIdSets.forEach((e)->{
            tree.expand(e);
        });

        //定位当前节点
        tree.focusNode(focusNode);

        //恢复选中节点
        for( String s : selectedNodeId){
            TreeNode selectNode = new TreeNode();
            selectNode.setId(s);
            tree.checkNode(selectNode);
        }


        // Returns the rebuilt root together with the ids that were expanded.
        return Pair.of(troot, openedNodeIdSets);
    }


    /**
     * TreeNode加载
     * */
    private void loadOpenedTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode, Set<String> openedNodeIdSets) {

        TreeNode pNode = parentNode;

        if(isRoot){
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            if(!currNode.isLeaf()){
                parentNode.setChildren(new ArrayList<>());
            }
        }else{

            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
            parentNode.addChild(child);
            pNode = child;
        }

        // Children are created only for nodes in the open set. A closed non-leaf still gets its
        // own view node marked as having children, but nothing is loaded under it.
        if(openedNodeIdSets.contains(currNode.getId())){

            for(ITreeNode<?> c : currNode.getChildren()){
                loadOpenedTreeNode(false, pNode,c,openedNodeIdSets);
            }
        }


    }
}
