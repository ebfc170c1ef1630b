/*
 * Loads the consolidation schemes of a model and drops those the current user may not see.
 * getCslSchemes queries schemes changed after a given time, passes them through filterByPerm and
 * maps the rest to CslScheme objects. filterByPerm and getCslSchemeIdsNotRateScheme both rely on
 * getNoPermCslSchemeIds, which gets its rows from getCslScheme. All of them query the
 * bcm_cslscheme entity and read the current user from RequestContext.
 */
package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.CslScheme;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.CslSchemeScopeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class CslSchemeServiceHelper {


    /**
     * Only schemes of the model whose modifytime is strictly after the given date are returned,
     * newest id first. Hidden schemes are removed before mapping, so the list can be shorter than
     * the query result or empty.
     */
    public static List<CslScheme> getCslSchemes(long modelId, Date modifyTime){

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id","=",modelId));
        qFilters.add(new QFilter("modifytime",">",modifyTime));
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_cslscheme",
                "id,number,name,parent_id,isleaf,level,modifytime,description,effectivestatus,islegalorgview,isenable,nodetype,longnumber",
                qFilters.toArray(new QFilter[]{}), "id desc");
        // Each row has refreshDataEntityState called on it and goes into a separate collection,
        // which filterByPerm then trims in place.
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for (DynamicObject dyObj : dimData) {
            dyObj.refreshDataEntityState();
            filterSchemes.add(dyObj);
        }

        filterByPerm(filterSchemes, modelId);

        // Every surviving row becomes one CslScheme, copied field by field in the query's
        // id-descending order.
        List<CslScheme> schemes = new ArrayList<>(filterSchemes.size());

        for (DynamicObject row : filterSchemes) {
            CslScheme scheme = new CslScheme();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent_id"));
            scheme.setLeaf(row.getBoolean("isleaf"));
            scheme.setLevel(row.getInt("level"));
            scheme.setModifyTime(row.getDate("modifytime"));
            scheme.setDescription(row.getString("description"));
            scheme.setEffectiveStatus(row.getBoolean("effectivestatus"));
            scheme.setLegalOrgView(row.getBoolean("islegalorgview"));
            scheme.setEnable(row.getBoolean("isenable"));
            scheme.setNodeType(row.getInt("nodetype"));
            scheme.setLongNumber(row.getString("longnumber"));
            schemes.add(scheme);
        }
        return schemes;
    }

    /**
     * Removes, in place, every row whose id is in the hidden set. Rows are matched only by their
     * "id" field, so callers may pass collections that hold just that column. Model administrators
     * get the collection back untouched, and the hidden set is never computed for them.
     */
    public static void filterByPerm(DynamicObjectCollection queryNodes, Long modelId) {

        //模型管理员不过滤节点权限
        if (MemberPermHelper.isModelAdmin(modelId)) return;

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

    /**
     * Returns every scheme of the model, lowest level first. getNoPermCslSchemeIds needs that
     * order so a parent is handled before its children.
     */
    private static DynamicObjectCollection getCslScheme(Long modelId){

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);


        return QueryServiceHelper.query("bcm_cslscheme",
                "id, number, name, parent, scope, creater", qf.toArray(), "level asc");
    }


    /**
     * Builds the set of hidden scheme ids in two passes over the model's schemes. The first pass
     * records parent-to-children links and marks the directly hidden nodes. The second pass
     * extends the marks to descendants.
     */
    public static Set<Long>  getNoPermCslSchemeIds(Long modelId) {

        DynamicObjectCollection queryNodes = getCslScheme(modelId);

        Map<Long, Integer>  permMap = MemberPermHelper.getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        HashSet<Long> filterSet = new HashSet<>(  );
        Map<Long,List<Long>> parentChildIds = new HashMap<>( 16 );
        for (DynamicObject node : queryNodes) {

            long parent = node.getLong("parent");
            if (parent != 0l) {

                List<Long> child = parentChildIds.computeIfAbsent( parent, x -> new ArrayList<>() );
                child.add( node.getLong( "id" ) );
            }

            // A node is hidden if its scope is one-self and the current user is not its creator,
            // or if the permission map gives it the value 3. Nodes with no permission entry are
            // judged only by scope.
            Long useId = LongUtil.toLong( RequestContext.get().getUserId() );
            Integer perm = permMap.get( node.getLong( "id" ) );
            if ((CslSchemeScopeEnum.isOneSelfScope( node.getString( "scope" ) )
                    && useId.compareTo( node.getLong( "creater" ) ) != 0)
                    || (perm != null && perm.compareTo( 3 ) == 0)
            ) {
                filterSet.add( node.getLong( "id" ) );
            }
        }
        // Because rows come in level order, marks spread down the tree in one pass. Example: A is
        // marked and is the parent of B, and B is the parent of C. Handling A adds B, and handling
        // B, now marked, adds C.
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
     * Returns the enabled schemes with nodetype "1" that the user may see, leaving out the scheme
     * numbered DefaultRateScheme unless isIncludeRateScheme is true. Filtering is skipped when the
     * user has root permission on the model.
     */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean isIncludeRateScheme) {
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        if (!isIncludeRateScheme) {
            qFilter.and("number", "!=", "DefaultRateScheme");
        }
        qFilter.and(QFilter.of("isenable = ? and nodetype = ?", true, "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
        boolean isModelPerm = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (!isModelPerm) {
            filterByPerm(doc, LongUtil.toLong(modelId));
        }
        Set<Long> cslSchemeIdSet = new HashSet<>(16);
        // 0 and the id of the model's scheme with longnumber "root" are always added, whatever the
        // permissions, so the result is never empty.
        cslSchemeIdSet.add(0L);
        QFilter rootSchemeFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        rootSchemeFilter.and("longnumber", "=", "root");
        DynamicObject rootScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", rootSchemeFilter.toArray());
        if (rootScheme != null) {
            cslSchemeIdSet.add(rootScheme.getLong("id"));
        }
        cslSchemeIdSet.addAll(doc.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        return cslSchemeIdSet;
    }

}
