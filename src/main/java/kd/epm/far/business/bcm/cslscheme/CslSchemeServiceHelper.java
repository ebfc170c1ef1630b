/*
 * Serves consolidation scheme data for a model: the default scheme id, the ids hidden from the
 * current user, and a tree of the enabled schemes for display. getCslSchemeTree queries and
 * narrows the nodes, moves the rate scheme last, removes the ids returned by getNoPermCslSchemeIds
 * through filterByPerm, and links what is left into CslSchemeTree nodes. addTreeNode2TreeView
 * turns that tree into TreeNodes and puts them in a TreeView.
 */
package kd.epm.far.business.bcm.cslscheme;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.enums.CslSchemeScopeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

@SuppressWarnings("unchecked")
public class CslSchemeServiceHelper {


    /**
     * Looks up the id of the scheme numbered DefaultScheme through the common cache, keyed by
     * "DefaultSchemeId-" plus the model id. When no such scheme exists the loader returns 0 rather
     * than null.
     */
    public static Long getRptDefaultSchemeId(long modelId){
        QFilter filter = new QFilter("model","=",modelId);
        filter.and(new QFilter("number","=","DefaultScheme"));
        return (Long) GlobalCacheServiceHelper.getCommonCache().getOrLoad("DefaultSchemeId-"+modelId,()-> {
            DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                    filter.toArray());
            if (defaultScheme != null) {
                return defaultScheme.getLong("id");
            }
            return 0L;
        });
    }

    /**
     * Removes hidden rows from the collection in place, matched by "id". Model administrators see
     * every row.
     */
    public static void filterByPerm(DynamicObjectCollection queryNodes, Long modelId) {

        //模型管理员不过滤节点权限
        if (MemberPermHelper.isModelAdmin( modelId )) return;

        Set<Long> filterSet = getNoPermCslSchemeIds(modelId);

        Iterator<DynamicObject> it = queryNodes.iterator();
        while (it.hasNext()) {
            DynamicObject next =  it.next();
            long id = next.getLong("id");
            if (filterSet.contains(id)) {
                it.remove();
            }
        }
    }

    private static DynamicObjectCollection getCslScheme(Long modelId){

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);

        return QueryServiceHelper.query("bcm_cslscheme",
                "id, number, name, parent, scope, creater", qf.toArray(), "level asc");
    }


    /**
     * Hidden means a one-self scope with another creator, or a permission value of 3. Every
     * descendant of a hidden node is hidden too, which works because getCslScheme returns rows in
     * level order.
     */
    public static Set<Long>  getNoPermCslSchemeIds(Long modelId) {

        DynamicObjectCollection queryNodes = getCslScheme(modelId);

        Map<Long, Integer>  permMap = MemberPermHelper.getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        HashSet<Long> filterSet = new HashSet<>();
        Map<Long,List<Long>> parentChildIds = new HashMap<>( 16 );
        for (DynamicObject node : queryNodes) {

            long parent = node.getLong("parent");
            if (parent != 0l) {

                List<Long> child = parentChildIds.computeIfAbsent( parent, x -> new ArrayList<>() );
                child.add( node.getLong( "id" ) );
            }

            Long useId = LongUtil.toLong( RequestContext.get().getUserId() );
            Integer perm = permMap.get( node.getLong( "id" ) );
            if ((CslSchemeScopeEnum.isOneSelfScope( node.getString( "scope" ) )
                    && useId.compareTo( node.getLong( "creater" ) ) != 0)
                    || (perm != null && perm.compareTo( 3 ) == 0)
            ) {
                filterSet.add( node.getLong( "id" ) );
            }
        }
        // Example: A is hidden and is the parent of B, and B is the parent of C. Handling A adds
        // B, and handling B, now hidden, adds C.
        queryNodes.forEach( next ->{
            long id = next.getLong("id");
            long parent = next.getLong("parent");
            if((filterSet.contains(id) || filterSet.contains(parent)) &&  parentChildIds.get(id) != null ){
                filterSet.addAll(parentChildIds.get(id));
            }
        });
        return filterSet;
    }

    /**
     * Builds the tree from the whole model, with no parent node given.
     */
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, boolean noRate){
        return getCslSchemeTree(modelId, isScheme, 0L, noRate);
    }

    /**
     * 获取组织视图树
     * @param parentId 获取组织视图指定节点下的组织视图
     */
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, Long parentId, boolean noRateScheme) {
        // The existence check uses only the model filter, so a model with no schemes fails here
        // before any other condition is added.
        QFilter filters = QFilter.of("model = ?", modelId);
        if(!QueryServiceHelper.exists( "bcm_cslscheme", filters.toArray() )) {
            throw new KDBizException( ResManager.loadKDString( "请先进入“应用体系列表”升级组织视图。", "CslSchemeServiceHelper_1", "epm-far-business", new Object[0] ));
        }
        if(!isScheme){
            filters.and(QFilter.of("nodetype = ?", "0"));
        }

        String descendantPrefix = null;
        // When a parent id is given and found, only nodes whose longnumber starts with the
        // parent's longnumber plus "." are kept. The parent itself is not among them. If the
        // parent id is not found, no restriction applies.
        if(parentId != null && parentId !=0l){
            DynamicObject parentNode = QueryServiceHelper.queryOne( "bcm_cslscheme", "id, number, longnumber", new QFilter( "id", "=", parentId ).toArray() );
            if(parentNode != null) {
                descendantPrefix = parentNode.getString( "longnumber" ) + ".";
                filters.and( new QFilter( "longnumber",  "like", descendantPrefix +"%") );
            }
        }
        filters.and(QFilter.of("isenable = ?", true));
        if(noRateScheme){
            filters.and("number","!=","DefaultRateScheme");
        }
        DynamicObjectCollection queryNodes = QueryServiceHelper.query("bcm_cslscheme", "id, number, name, parent, longnumber",
                filters.toArray(), "level, id");
        // An underscore in the like pattern matches any character, so only true descendants stay.
        final String prefix = descendantPrefix;
        if(prefix != null){
            queryNodes.removeIf(v -> !v.getString("longnumber").startsWith(prefix));
        }

        // The rate scheme is moved to the end before the root is picked, so it can never become
        // the root, unless it is the only node left.
        reOrderScheme(queryNodes);

        //过滤权限
        filterByPerm(queryNodes,modelId);

        // When nothing is left, a placeholder tree with id "0" is returned instead of null.
        if(queryNodes.size() <= 0){
            return new CslSchemeTree("0", ResManager.loadKDString("组织视图分类。", "CslSchemeServiceHelper_2", "epm-far-business", new Object[0]));
        }
        // The first remaining node, the lowest level and then the lowest id, becomes the root.
        // Only nodes reachable from it through parent links end up in the returned tree.
        DynamicObject rootNode = queryNodes.get(0);

        Table<Long, Long, CslSchemeTree> nodes = HashBasedTable.create();
        Map<Long, CslSchemeTree> id2TreeMapping = Maps.newHashMap();
        CslSchemeTree root = new CslSchemeTree(rootNode.getString("id"), rootNode.getString("name"));
        // The table is indexed by parent id and then node id. Direct children of the root are
        // attached here to the separate root object, in query order.
        queryNodes.forEach(v -> {
            CslSchemeTree node = new CslSchemeTree(v.getString("id"), v.getString("name"));
            nodes.put(v.getLong("parent"), v.getLong("id"), node );
            id2TreeMapping.put(v.getLong("id"), node);
            if(v.getLong("parent") == rootNode.getLong("id")){
                root.addChild(node);
            }
        });

        // Every other node is attached under the tree object mapped to its parent's id. Children
        // of the root are already attached to those same objects, so their own children become
        // reachable from the root.
        nodes.rowMap().forEach((k,v)->{
            CslSchemeTree parentNode = id2TreeMapping.get(k);
            if(parentNode != null) {
                v.values().forEach(vl->parentNode.addChild(vl));
            }
        });
        return root;
    }

    /**
     * Moves the first node whose number matches DefaultRateScheme, ignoring case, to the end of
     * the collection. The loop stops there, so any later match keeps its place.
     */
    private static void reOrderScheme(DynamicObjectCollection queryNodes) {
        for (int i = 0; i < queryNodes.size(); i++) {
            if ("DefaultRateScheme".equalsIgnoreCase(queryNodes.get(i).getString("number"))) {
                DynamicObject rateScheme = queryNodes.get(i);
                queryNodes.remove(rateScheme);
                queryNodes.add(rateScheme);
                break;
            }
        }
    }


    /**
     * A null view gives null. Otherwise the view is cleared and filled with the model's whole
     * tree, with the rate scheme included, and the nodes passed to iterate with depth argument 1
     * are set to opened and expanded.
     */
    public static TreeNode addTreeNode2TreeView(long modelId, boolean hasScheme, TreeView treeView){
        if(treeView == null ){
            return null;
        }
        treeView.deleteAllNodes();
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, false);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        root.iterate(1, node->{
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }

}
