/*
 * Turns raw dimension member records into DimensionNode values and assembles them into a
 * DimensionTree keyed by member number, where shared members point at a stored source member.
 * createDimTreeWithShareRef goes through _createDimTreeWithShareRef to
 * _createDimTreeWithShareAndStore. That method builds the stored tree and collects shared records
 * into three pair lists. The caller then copies source subtrees under shared nodes with
 * refChildren2, attaches the shared nodes and patches leaf data for sources that are not in the
 * input. refChildren, refChildren2 and refChildrenOfDim recursively clone a stored subtree beneath
 * a shared node, with depth capped by maxLevel. updateLongNumber fills "!"-joined long numbers
 * once a tree is complete.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.StorageTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 维度节点，将原始数据转成维度节点存放，便于维度树的构建，对于共享节点，其引用引用节点部分属性，如Dyn等
 */
public class DimensionNode {
    /**
     * Depth cap for the recursive ref* copy methods: once cursor passes 500 a call returns without
     * copying, so the copied subtree is cut off at that depth.
     */
    private static final int maxLevel = 500;
    private DynamicObject dyn; //对于引用结构，这是引用节点；对于普通结构即原始节点本身
    private DynamicObject shareDyn;//共享节点本身，若为引用节点，值为null
    private long id; //节点ID
    private long memberId; //成员ID，对于引用节点为源节点ID
    private long parent; //父节点ID
    private boolean isLeaf; //是否叶子节点
    private String storageType; //节点存储类型
    private String aggoprt;  //聚合运算符，也可从dyn或shareDyn中获取
    private Date modifyTime = null; //更新时间
    private String modifier = null; //操作人
    private String number; //编码
    private String longNumber;//长编码
    private Integer dseq;//排序号

    private DimNodeType nodeType;//节点类型
    /**
     * Extra per-node values, reached only through getPropExtend and setPropExtend.
     */
    private Map<String, Object> propExtend = new HashMap<>(8);


    /**
     * Single-record constructor. With a null dyn nothing is read, so id, parent and memberId stay
     * 0, isLeaf is false and nodeType is null.
     */
    public DimensionNode(DynamicObject dyn) {
        if (dyn != null) {
            this.dyn = dyn;
            DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
            id = dyn.getLong("id");
            // parent may be held as a Long or as a reference object; getLongCompatible reduces
            // both to an id, and to 0 when absent.
            parent = getLongCompatible(dyn, "parent");
            storageType = dyn.getString("storagetype");
            isLeaf = dyn.getBoolean("isleaf");
            //优先取复制自的ID作为成员ID
            long copyfrom = getLongCompatible(dyn, "copyfrom");
            // Example: a record with id 100 and copyfrom 42 gets memberId 42, and with copyfrom 0
            // or absent it gets memberId 100.
            memberId = copyfrom == 0L ? id : copyfrom;
            // Records of the bcm_structofextend type get an empty operator instead of reading
            // aggoprt.
            aggoprt = !"bcm_structofextend".equals(dyn.getDynamicObjectType().getName()) ? dyn.getString("aggoprt") : "";
            modifyTime = dyn.getDate("modifytime");
            // modifier is read only when the entity type declares that property; otherwise it
            // stays null.
            if (properties.get("modifier") != null) {
                modifier = dyn.getString("modifier");
            }
            number = dyn.getString("number");

            dseq = dyn.getInt("dseq");

            //初始化节点类型，后续再根据引用结构和成员id再次变更节点类型
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                nodeType = DimNodeType.SHARE_E;
            } else {
                nodeType = DimNodeType.STORE;
            }
        }
    }

    /**
     * Shared-node constructor: dyn is the source record and shareDyn the shared record. Id,
     * parent, copyfrom, operator, modify data and order come from shareDyn, while number and leaf
     * flag come from the source. With a null shareDyn the result equals the single-record
     * constructor.
     */
    public DimensionNode(DynamicObject dyn, DynamicObject shareDyn) {
        this(dyn);

        if (shareDyn != null) {
            // When the source is null, shareDyn itself becomes dyn, so the number and isleaf reads
            // below still have a record.
            this.dyn = dyn == null ? shareDyn : dyn;
            this.shareDyn = shareDyn;
            id = shareDyn.getLong("id");
            parent = getLongCompatible(shareDyn, "parent");
            // Storage type is forced to share whatever shareDyn holds.
            storageType = StorageTypeEnum.SHARE.getOIndex();
            long copyfrom = getLongCompatible(shareDyn, "copyfrom");
            memberId = copyfrom == 0L ? id : copyfrom;
            isLeaf = this.dyn.getBoolean("isleaf");
            aggoprt = shareDyn.getString("aggoprt");
            modifyTime = shareDyn.getDate("modifytime");
            DataEntityPropertyCollection properties = shareDyn.getDataEntityType().getProperties();
            if (properties.get("modifier") != null) {
                modifier = shareDyn.getString("modifier");
            }
            number = this.dyn.getString("number");

            dseq = shareDyn.getInt("dseq");

            nodeType = DimNodeType.SHARE_E;
        }
    }

    /**
     * 初始化树并设置共享关系。
     * 当objs里包含源节点不在当前数据中的共享节点时，通过entityId查询或StoredMemberFetch获取其源成员信息补充到共享节点中
     *
     * @param objs
     * @param entityId       不为空时按该实体查询补充共享节点的叶子属性
     * @param fetch          对于引用结构这个提供了实时查询存储节点的机制，对于共享节点补充属性；对于普通结构，不需要补充
     * @param showShareAll   共享成员是否成树
     * @return 带有引用关系的树
     */
    private static DimensionTree<String, DimensionNode> _createDimTreeWithShareRef(DynamicObject[] objs, String entityId,
                                                                                   StoredMemberFetch fetch, boolean showShareAll) {
        // Shared nodes whose source is not in objs, keyed by the source id (copyfrom), filled by
        // _createDimTreeWithShareAndStore and patched at the end of this method.
        Map<Long, DimensionNode> needUpdate = new HashMap<>(16);

        // Pairs of (parent of a shared record, tree of its source).
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap = new ArrayList<>(10);

        // Pairs of (parent, shared node tree), used below to hang each shared node under its
        // parent.
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap = new ArrayList<>(10);

        // Pairs of (shared node tree, source tree) for shared records whose source was found.
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap = new ArrayList<>(10);

        DimensionTree<String, DimensionNode> root =
                _createDimTreeWithShareAndStore(objs, needUpdate, parentChildStoredMap, parentChildSharedMap, sharedStoredMap, showShareAll);

        // Shared nodes indexed by number; on duplicate numbers the first pair wins. refChildren2
        // uses this index to reuse existing shared records for the source's descendants.
        Map<String, DimensionNode> shareNumberMap = sharedStoredMap.stream().collect(
                Collectors.toMap(k->k.t1.getKey(),v->v.t1.getData(),(v1, v2)->v1));
        // This runs before the shared nodes are attached and before the temporary source links are
        // removed, so each source tree still has its full children list here.
        for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2: sharedStoredMap) {
            //将源节点的子节点按编码对应的共享节点补充到共享节点下
            refChildren2(tuple2.t1, tuple2.t2, 0, shareNumberMap);
        }

        /*
         * 将共享节点挂到其父节点下
         */
        for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildSharedMap) {
            // setParent true makes the shared tree point back to its real parent.
            addChild(tuple2.t1, tuple2.t2, true);
        }

        // _createDimTreeWithShareAndStore added each source under the shared node's parent without
        // resetting its parent pointer; this removes those additions again. List.remove drops one
        // matching entry per pair.
        if(showShareAll){
            for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildStoredMap) {
                removeChild(tuple2.t1, tuple2.t2);
            }
        }

        // Leaf data for sources outside objs: with entityId only isleaf is queried for all
        // needUpdate keys; otherwise fetch supplies full records and setDyn refreshes number and
        // isleaf. With both null the nodes keep what the constructor set.
        if (entityId != null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("dimtree", entityId, "id,isleaf",
                    new QFilter[]{new QFilter("id", "in", needUpdate.keySet())}, null)) {
                for (Row d : ds) {
                    Long id = d.getLong("id");
                    Boolean isleaf = d.getBoolean("isleaf");
                    needUpdate.get(id).setLeaf(isleaf);
                }
            }
        } else if (fetch != null) {
            // fetch receives source ids (copyfrom values), and each returned record is matched
            // back to its shared node by its own id.
            DynamicObject[] storedDync = fetch.fetch(needUpdate.keySet());
            for (DynamicObject stored : storedDync) {
                long id = stored.getLong("id");
                DimensionNode sharedNode = needUpdate.get(id);
                sharedNode.setDyn(stored);
            }
        }

        // Sorting happens once, after shared nodes and copied subtrees are attached, so they are
        // ordered too.
        DimensionTree.sort(root);

        return root;
    }

    /**
     * Builds with showShareAll true but throws the pair lists away. Shared nodes are therefore
     * never attached; only sources are added under the parents of their shared records.
     */
    private static DimensionTree<String, DimensionNode> createNormalTree(DynamicObject[] objs) {
        Map<Long, DimensionNode> needUpdate = new HashMap<>(16);

        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap = new ArrayList<>(10);

        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap = new ArrayList<>(10);

        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap = new ArrayList<>(10);

        return _createDimTreeWithShareAndStore(objs, needUpdate, parentChildStoredMap, parentChildSharedMap, sharedStoredMap, true);
    }


    private static DimensionTree<String, DimensionNode> _createDimTreeWithShareAndStore(DynamicObject[] objs, Map<Long, DimensionNode> needUpdate, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap, boolean showSharedAll) {
        // Empty or null input yields a null root.
        if (objs == null || objs.length == 0) return null;
        DimensionTree<String, DimensionNode> root = null;
        /*
         * 先创建普通树
         */
        Map<Long, DimensionTree<String, DimensionNode>> idTreeMap = new LinkedHashMap<>(16);
        // Every record, stored or shared, used to find parents and sources of shared records.
        Map<Long, DimensionTree<String, DimensionNode>> allidTreeMap = new LinkedHashMap<>(16);
        // Shared records grouped by parent id, processed after the stored tree exists.
        Map<Long, List<DynamicObject>> idSharedChildrenMap = new HashMap<>(16);


        for (DynamicObject obj : objs) {
            String storagetype = obj.getString("storagetype");
            long id = getLongCompatible(obj, "id");
            String number = obj.getString("number");
            DimensionTree<String, DimensionNode> member = new DimensionTree<>(number, new DimensionNode(obj));
            allidTreeMap.put(id, member);

            // 共享节点按父ID归集，稍后单独处理
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                idTreeMap.put(id, member);
            } else {
                long pid = getLongCompatible(obj, "parent");
                idSharedChildrenMap.computeIfAbsent(pid, k -> new ArrayList<>(10)).add(obj);
            }
        }


        //要求DynamicObject[]是按照dseq顺序排列，且root在最前

        //整理下普通树，root只能有1个
        for (DimensionTree<String, DimensionNode> value : idTreeMap.values()) {
            DimensionNode node = value.getData();
            long pid = node.getParent();
            if (pid != 0) {
                DimensionTree<String, DimensionNode> parent = idTreeMap.get(pid);
                // Root choice example: input [A with parent 9 not in objs, B with parent 0] gives
                // root A, because B is skipped once a root exists. [B, A] gives root B. Orphans
                // after the first are attached nowhere.
                if (parent == null && root == null) { //第1个找不到父节点的节点作为root
                    root = value;
                }
                // Children are appended in input order, so sibling order follows the input before
                // the final sort.
                if (parent != null) addChild(parent, value, true);
            } else {
                // A parent-0 node numbered "Entity" (any case) replaces an earlier root; other
                // later parent-0 nodes are skipped.
                if (root != null && !"Entity".equalsIgnoreCase(value.getKey())) { //无父节点且已有根节点时，只有Entity可替换根节点
                    continue;
                }
                root = value;
            }
        }


        /*
         * 再添加共享节点，合并到树中，视作普通节点即可
         */
        for (Map.Entry<Long, List<DynamicObject>> entry : idSharedChildrenMap.entrySet()) {
            Long key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // The parent may be any record in objs, stored or shared; groups whose parent id is
            // not in objs are dropped whole.
            DimensionTree<String, DimensionNode> parent = allidTreeMap.get(key);
            if (parent != null) { //若父节点都找不到则不考虑
                for (DynamicObject dyn : value) {
                    long copyfrom = getLongCompatible(dyn,"copyfrom");
                    if(copyfrom == 0) continue;//脏数据，没有copyfrom
                    // The source is looked up by copyfrom among all records; failing that, by the
                    // shared record's own id among stored nodes.
                    DimensionTree<String, DimensionNode> childStored = allidTreeMap.get(copyfrom);
                    if (childStored == null) {
                        // 如果找不到源节点，就用自身ID找一下
                        childStored = idTreeMap.get(dyn.getLong("id"));
                    }
                    DynamicObject storedDyn = childStored == null ? null : childStored.getData().getDyn();
                    // storedDyn may be null here, in which case the shared record serves as both
                    // dyn and shareDyn.
                    DimensionNode node = new DimensionNode(storedDyn, dyn);
                    DimensionTree<String, DimensionNode> childShared = new DimensionTree<>(dyn.getString("number"), node);
                    if (childStored != null) {
                        sharedStoredMap.add(new Tuple2(childShared, childStored));
                        parentChildStoredMap.add(new Tuple2(parent, childStored));
                    } else {
                        // 源节点不在当前数据中，稍后补充
                        needUpdate.put(copyfrom, node);
                    }
                    // Every shared record with a copyfrom is queued for attachment, whether or not
                    // its source was found.
                    parentChildSharedMap.add(new Tuple2(parent, childShared));
                }
            }
        }

        /*
         * 共享树中将源节点也挂到共享节点的父节点下
         */
        if(showSharedAll) {
            // setParent false leaves the source's own parent pointer untouched; the caller removes
            // these links again.
            for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildStoredMap) {
                addChild(tuple2.t1, tuple2.t2, false);
            }
        }

        return root;
    }

    /**
     * 生成树根节点的同时，构建好 共享引用关系树 - 即树节点中的共享节点的子节点，是交叉指向子结构的引用节点子节点
     *
     * @param objs
     * @return
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] objs, StoredMemberFetch fetch) {
        // entityId is null, so leaf and number patching for missing sources goes through fetch,
        // and a null fetch skips it.
        return _createDimTreeWithShareRef(objs, null, fetch, true);
    }

    /**
     * Does nothing for a null child or a parent without a children list.
     */
    private static <K, V> void removeChild(DimensionTree<K, V> parent, DimensionTree<K, V> child) {
        List<DimensionTree<K, V>> children = parent.getChildren();
        if (children == null || child == null) return;
        children.remove(child);
    }

    /**
     * 往父节点添加一个子节点
     *
     * @param parent
     * @param child
     */
    private static <K, V> void addChild(DimensionTree<K, V> parent, DimensionTree<K, V> child, boolean setParent) {
        // parent.getChildren() must return a modifiable list; with setParent false only the
        // downward link is made.
        parent.getChildren().add(child);
        if (setParent) {
            child.setParent(parent);
        }
    }

    /**
     * 只用于已有的 共享关系 再次补充到一棵新的树上构造树根节点
     *
     * @param nodeShared
     * @param nodeStored
     */
    public static void refChildren(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor) {
        // Clones each child of nodeStored under nodeShared, parented to nodeShared's id, with the
        // stored leaf flag. Under a share-type root the clone gets a fresh global id, type
        // SHARE_V, share storage and an operator from shareDyn, else dyn. Otherwise it keeps the
        // stored id and storage type. Each clone is filled recursively before being attached.
        DimensionNode rootSharedNode = nodeShared.getData();
        if (cursor > maxLevel) return;
        for (DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()) {
            DimensionNode storedNode = storedChild.getData();
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            // A clone under a share root is itself share-type, so the rule repeats at every depth:
            // every descendant gets a new id.
            if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
                // Ids are generated per call, so copying the same subtree twice gives different
                // ids.
                sharedNode.setId(GlobalIdUtil.genGlobalLongId());
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if (Objects.nonNull(sharedNode.getShareDyn())) {
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                } else {
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else {
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * 只用于已有的 共享关系 再次补充到一棵新的树上构造树根节点，按编码复用已有共享节点，没有对应共享节点的子节点跳过
     *
     * @param nodeShared
     * @param nodeStored
     */
    public static void refChildren2(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor,Map<String,DimensionNode> shareNumberMap) {
        // Like refChildren, but a child whose number is not in shareNumberMap is skipped with its
        // whole subtree. A child that matches is built from the existing shared record, and under
        // a share root takes that record's id, so the same input yields the same ids each time.
        DimensionNode rootSharedNode = nodeShared.getData();
        if (cursor > maxLevel) return;
        for (DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()) {
            // The child's key is its number, as set when trees are created.
            DimensionNode share = shareNumberMap.get(storedChild.getKey());
            if(share == null) {
               continue;
            }
            DimensionNode storedNode = storedChild.getData();
            // shareDyn comes from the matched map entry, not from the stored child.
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), share.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
                sharedNode.setId(share.getShareDyn().getLong("id"));
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if (Objects.nonNull(sharedNode.getShareDyn())) {
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                } else {
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else {
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren2(sharedChild, storedChild, cursor + 1, shareNumberMap);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * 针对维度的成员ID进行判断保存，用于维度级别进行判定的 递归更新共享关系 树 - 即树节点中的共享节点的子节点，是交叉指向子结构的引用节点子节点
     *
     * @param nodeShared
     * @param nodeStored
     * @param cursor
     * @param menberentityid
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor, String menberentityid) {
        // Like refChildren, but for the first level under a share-type root it reuses ids of
        // shared children that already exist in menberentityid with the same number. Deeper levels
        // go through refChildren and get new ids.
        DimensionNode rootSharedNode = nodeShared.getData();
        if (cursor > maxLevel) return;
        DynamicObjectCollection childs = null;
        if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
            //获取做 维度 shareType 类型子集合
            long sharePId = rootSharedNode.getId();
            QFilter qf = new QFilter("parent", "=", sharePId);
            // One query per call returns all existing children of the shared record, matched by
            // number below.
            childs = QueryServiceHelper.query(menberentityid, "id,number", qf.toArray());
        }
        for (DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()) {
            DimensionNode storedNode = storedChild.getData();
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<String, DimensionNode>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
                long shardNodeId = 0;
                // 优先复用已存在的同编码共享节点ID，否则生成新ID
                if (childs != null && childs.size() > 0) {
                    // Compares against the source record's number and takes the first match.
                    Optional<DynamicObject> shareNode = childs.stream().filter(x -> x.getString("number").equals(storedNode.getDyn().getString("number"))).findFirst();
                    if (shareNode.isPresent()) {
                        shardNodeId = shareNode.get().getLong("id");
                    }
                }
                // Zero means no existing child matched, so a new global id is generated.
                if (shardNodeId == 0) {
                    shardNodeId = GlobalIdUtil.genGlobalLongId();
                }
                sharedNode.setId(shardNodeId);
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if (Objects.nonNull(sharedNode.getShareDyn())) {
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                } else {
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else {
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }
    }


    /**
     * 遍历树，按父节点长编码拼接更新每个节点的长编码
     *
     * @param tree
     */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        // Each node joins its parent's long number and its own number with "!". A root keeps any
        // long number already set, else uses its number. Example: root A, child B, grandchild C
        // give A, A!B, A!B!C when parents are visited first.
        tree.dfs(t -> {
            DimensionNode data = t.getData();
            String number = data.getNumber();
            DimensionTree<String, DimensionNode> parent = t.getParent();
            if (parent == null) {
                String longNumber = data.getLongNumber();
                if (longNumber == null) {
                    data.setLongNumber(number);
                }
            } else {
                String pln = parent.getData().getLongNumber();
                data.setLongNumber(String.join("!", pln, number));
            }
        });
    }

    /**
     * Null or absent maps to 0, a Long is returned as is, and any other value is read as a
     * reference object whose id is returned. Example: parent held as a reference with id 7 gives
     * 7.
     */
    public static long getLongCompatible(DynamicObject dyn, String prop){

        return Objects.isNull(dyn.get(prop))? 0L: dyn.get(prop) instanceof Long ?
                dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    /**
     * Also refreshes number and leaf flag from the new record, so dyn must not be null.
     */
    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
        number = dyn.getString("number");
        isLeaf = dyn.getBoolean("isleaf");
    }

    //共享关系时，为共享节点的引用节点ID，普通结构是自身
    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public void setShareDyn(DynamicObject shareDyn) {
        this.shareDyn = shareDyn;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(DimNodeType nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Returns null for a name never set.
     */
    public Object getPropExtend(String propName) {
        return propExtend.get(propName);
    }

    public void setPropExtend(String propName, Object value) {
        this.propExtend.put(propName, value);
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }
    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}
