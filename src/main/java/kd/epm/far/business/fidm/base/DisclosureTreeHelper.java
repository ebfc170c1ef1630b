/*
 * Turns flat lists of DisclosureTreeDto, linked by id and parentId, into TreeNode hierarchies and
 * answers questions about them. Each list-based method first indexes the nodes by parentId and
 * then walks downward from a chosen id, recursing from parent to children. A node counts as a root
 * when its parentId is empty or "0". The same index drives building display trees, collecting
 * subtree ids, and propagating read-only permission from a node to its descendants.
 */
package kd.epm.far.business.fidm.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;

public class DisclosureTreeHelper {

    /**
     * Limits how many children createNode attaches under any one parent; the limit applies to each
     * parent separately, not to the whole tree.
     */
    public static final int MAX_TREE_COUNT = 10000;
	    
    /**
     * Marks the node and all of its descendants as opened, recursing depth-first; a null node is
     * ignored.
     */
    public static void spreadAllNode(TreeNode treenode){
        // 不存在的节点
        if(treenode == null){
            return ;
        }
        // 设置展开
        treenode.setIsOpened(true);

        // 存在子节点
        if(null != treenode.getChildren()){
            List<TreeNode> nodes = treenode.getChildren();
            for(TreeNode t: nodes){
                spreadAllNode(t);
            }
        }
    }

    
    /**
     * Returns the first item, in list order, whose parentId is empty or "0", or null if there is
     * none.
     */
    public static DisclosureTreeDto getRoot(List<DisclosureTreeDto> rootNodeList) {
    	// 没有父亲节点
        for (DisclosureTreeDto item: rootNodeList) {
        	if (StringUtils.isEmpty(item.getParentId()) || "0".equalsIgnoreCase(item.getParentId())) {
        		return item;
        	}
		}
        return null;
    }

    // 深度寻找节点Id相应树节点
    public static TreeNode findFocusNodeById(TreeNode tree,String id){
        if(StringUtils.isEmpty(id)){
            return null;
        }
        if(tree == null){
            return null;
        }
        if(id.equals(tree.getId())){
            return tree;
        }
        if(tree.getChildren() != null){
            for(TreeNode c : tree.getChildren()){
                TreeNode fc = findFocusNodeById(c, id);
                if(fc != null){
                    return fc;
                }
            }
        }
        return null;
    }
 
    /**
     * Attaches the subtree rooted at headId beneath the given root node and returns that same
     * root. For example, with A(parent 0), B(parent A) and headId "0", root gains A, and A gains
     * B.
     */
    public static TreeNode setEntryNode(TreeNode root, List<DisclosureTreeDto> rootNodeList, String headId) {

        // Groups the nodes by parentId. HashMap accepts a null key, so nodes with a null parentId
        // are grouped together.
        Map<String, List<DisclosureTreeDto>> nodeMap = new HashMap<>(16);

        for (DisclosureTreeDto node : rootNodeList) {
            String parentId = node.getParentId();
            List<DisclosureTreeDto> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<DisclosureTreeDto>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }

        return createNode(root, nodeMap, headId, MAX_TREE_COUNT);
    }

    /**
     * Builds children recursively. Parent links are assumed to contain no cycle, since the
     * recursion only stops at ids that have no children.
     */
    private static TreeNode createNode(TreeNode parentNode, Map<String, List<DisclosureTreeDto>> nodeMap, String headId, int maxCount) {
        List<DisclosureTreeDto> list = nodeMap.get(headId);

        if (list == null || list.size() == 0) {
            return parentNode;
        }

        // Children are appended to any existing list rather than replacing it, so the new nodes
        // are added alongside children already present.
        List<TreeNode> children = parentNode.getChildren();
        if (children == null) {
            children = new ArrayList<>(list.size());
            parentNode.setChildren(children);
        }

        int i=0;
        for (DisclosureTreeDto map : list) {

            // A maxCount of 0 means no limit, and a negative value adds nothing. With maxCount 2
            // and three children, i reaches 1 and 2, so only the first two are added.
            if (maxCount==0 || (maxCount>0 && ++i<=maxCount)){
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);	//树节点的父节点
                entry.setId(map.getId());
                entry.setText(map.getName());
                if( StringUtils.isNotEmpty(map.getIcon())){
                    entry.setIcon(map.getIcon());
                }
                String entryHeadId = map.getId();
                // Each grandchild subtree is filled in before its parent entry is added to the
                // list.
                createNode(entry, nodeMap, entryHeadId, maxCount);

                children.add(entry);
            }
        }

        return parentNode;

    }

    /**
     * 查找指定树的节点
     */
    public static DisclosureTreeDto findDtoById( List<DisclosureTreeDto> treeDtos,  String id){
        if(StringUtils.isEmpty(id)){
            return null;
        }
        if(treeDtos == null || treeDtos.size() == 0 ){
            return null;
        }
        for(DisclosureTreeDto c :treeDtos){
            if(id.equalsIgnoreCase(c.getId()) ){
                return c;
            }
        }
        return null;
    }
    
    /**
     * 查找节点及其下所有子节点的id
     */
    public static List<String> getTreeIds( List<DisclosureTreeDto> treeDtos,  String id){
    	List<String> ids = new ArrayList<>(treeDtos.size());
        // An empty id returns every node's id in list order, without walking the tree.
        if(StringUtils.isEmpty(id)){ //未指定节点时返回全部节点
        	for (DisclosureTreeDto node : treeDtos) {
				ids.add(node.getId());
			}
            return ids;
        }
        
        Map<String, List<DisclosureTreeDto>> nodeMap = new HashMap<>(16);

        for (DisclosureTreeDto node : treeDtos) {
            String parentId = node.getParentId();
            List<DisclosureTreeDto> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<DisclosureTreeDto>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        
       ids.add(id);
       
       getTreeChildrenIds(nodeMap, id, ids);
        
        return ids;
    }

    private static void getTreeChildrenIds(Map<String, List<DisclosureTreeDto>> nodeMap, String id, List<String> ids) {
        List<DisclosureTreeDto> list = nodeMap.get(id);
        if (list == null || list.size() == 0) {
            return;
        }
        for (DisclosureTreeDto children : list) {
            //继续查找儿子
            ids.add(children.getId());
            getTreeChildrenIds(nodeMap,children.getId(),ids);
        }
    }
    
    /**
     * 设置树的只读属性, 无父节点的当前节点允许编辑, 子节点继承父节点的只读属性
     */
    public static void setReadOnly( List<DisclosureTreeDto> rootNodeList, String curNodeId, List<String> readOnlyIds){
    	Map<String, List<DisclosureTreeDto>> nodeMap = new HashMap<>(16);
    	DisclosureTreeDto curNode = null;
        for (DisclosureTreeDto node : rootNodeList) {
            String parentId = node.getParentId();
            List<DisclosureTreeDto> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<DisclosureTreeDto>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
            if (curNodeId.equalsIgnoreCase(node.getId())) {
            	curNode = node;
            }
        }
        if (curNode != null) {
        	boolean curReadOnly = readOnlyIds.contains(curNode.getId());
        	// 如果没有父节点设置允许编辑
        	if (StringUtils.isEmpty(curNode.getParentId()) || "0".equalsIgnoreCase(curNode.getParentId())) {
        		curReadOnly = false;
        	}
        	if (curReadOnly) {
        		curNode.setPermClassType(DataTypeEnum.READ.getIndex());
        	}
        	setChildrenReadOnly(nodeMap, curNode, readOnlyIds);
        }
    	
    }

    /**
     * A child becomes READ when its parent's permClassType is already READ or when the child
     * itself is in readOnlyIds. Because the parent's current value is read, a READ value set
     * before this call also spreads down.
     */
    private static void setChildrenReadOnly(Map<String, List<DisclosureTreeDto>> nodeMap, DisclosureTreeDto parentDto, List<String> readOnlyIds) {
    	if (parentDto == null) {
    		return;
    	}
    	boolean parentReadOnly = DataTypeEnum.READ.getIndex().equalsIgnoreCase(parentDto.getPermClassType());
        List<DisclosureTreeDto> list = nodeMap.get(parentDto.getId());
        if (list == null || list.size() == 0) {
            return;
        }
        for (DisclosureTreeDto children : list) {
        	boolean curReadOnly = readOnlyIds.contains(children.getId());
        	boolean readOnly = parentReadOnly || curReadOnly;
        	if (readOnly) {
        		children.setPermClassType(DataTypeEnum.READ.getIndex());
        	}
        	//继续查找儿子
            setChildrenReadOnly(nodeMap, children, readOnlyIds);
        }
    }
    
}
