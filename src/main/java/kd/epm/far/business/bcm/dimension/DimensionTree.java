/*
 * Generic tree node holding a key, a data value, a parent link and a child list. createTreeFromDyn
 * links a flat array of member records into nodes by matching each record's parent id to another
 * record's id, and addChild wires each link in both directions. sort reorders DimensionNode
 * children recursively by dseq. The traversals walk nodes pre-order, either plainly or with one
 * running row number shared by the whole walk, and count builds on the plain walk.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

import org.apache.commons.collections.CollectionUtils;

public class DimensionTree<K, V> {

    private K key;

    private V data;

    private DimensionTree<K, V> parent;

    private List<DimensionTree<K, V>> children;


    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
        // Each node starts with an empty list, so addChild and the traversals can call getChildren
        // without a null check unless setChildren(null) is used later.
        this.children = new ArrayList<>(4);
    }

    // 从平铺的成员列表构建树
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] objs) {

        // An empty or null array yields null rather than an empty tree.
        if (objs == null || objs.length == 0) {
            return null;
        }
        // The parent property's type is read from the first record only. A basedata parent
        // property exposes the id under parent_id; otherwise parent holds the id itself. That one
        // field name is then used for every record.
        boolean isBaseData = objs[0].getDataEntityType().getProperties().get("parent") instanceof BasedataProp;
        String parentIdField = isBaseData ? "parent_id" : "parent";

        DimensionTree<String, DynamicObject> result = null;
        // The map keeps input order, so children attach in array order, and a repeated id replaces
        // the earlier node.
        Map<Long, DimensionTree<String, DynamicObject>> idTreeMap = new LinkedHashMap<>(16);

        for (DynamicObject obj : objs) {
            long id = obj.getLong("id");
            String number = obj.getString("number");
            DimensionTree<String, DynamicObject> member = new DimensionTree<>(number, obj);
            idTreeMap.put(id, member);
        }

        for (DimensionTree<String, DynamicObject> value : idTreeMap.values()) {
            DynamicObject obj = value.getData();
            long pid = obj.getLong(parentIdField);

            // A parent id that matches none of the records leaves the node detached and
            // unreturned.
            if (pid != 0) {
                DimensionTree<String, DynamicObject> parent = idTreeMap.get(pid);

                if (parent != null) {
                    addChild(parent, value);
                }
            } else {
                // 找到root节点
                result = value;
            }
        }
        return result;
    }

    /**
     * Appends the child to the end of the parent's list and sets the child's parent link; the null
     * branch only arises after setChildren(null).
     */
    private static <K, V> void addChild(DimensionTree<K, V> parent, DimensionTree<K, V> child) {

        List<DimensionTree<K, V>> children = parent.getChildren();
        if (children == null) {
            children = new ArrayList<>(10);
            children.add(child);
            parent.setChildren(children);
        } else {
            children.add(child);
        }

        child.setParent(parent);
    }

    public static void main(String[] args) {

        DimensionTree<String, Integer> tree1 = new DimensionTree<>("1", 1);
        DimensionTree<String, Integer> tree2 = new DimensionTree<>("2", 2);
        DimensionTree<String, Integer> tree3 = new DimensionTree<>("3", 3);
        DimensionTree<String, Integer> tree4 = new DimensionTree<>("4", 4);

        tree1.getChildren().add(tree2);

        List<DimensionTree<String, Integer>> children = tree2.getChildren();
        children.add(tree3);
        children.add(tree4);

        tree4.getChildren().add(tree1);

    }

    /**
     * 递归对树排序
     */
    public static void sort(DimensionTree<String, DimensionNode> node) {

        // List.sort is stable and a null dseq counts as 0, so dseq 3, null, 1 becomes null, 1, 3,
        // and ties keep their order.
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            node.getChildren().sort(Comparator.comparingInt(t -> t.getData().getDseq() == null ? 0 : t.getData().getDseq().intValue()));
            node.getChildren().forEach(c -> sort(c));
        }
    }

    public void dfs(Consumer<DimensionTree<K, V>> consumer) {
        dfsPreOrder(consumer);
    }

    /**
     * Each node is visited before its children, and every child list must be non-null.
     */
    public void dfsPreOrder(Consumer<DimensionTree<K, V>> consumer) {

        consumer.accept(this);

        for (DimensionTree<K, V> child : this.getChildren()) {
            child.dfsPreOrder(consumer);
        }
    }

    public void dfsWithoutRoot(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {

        // The one-element array lets every recursive call advance the same counter, and this node
        // gets no number. With children B (holding C) and D and startRow 5, B gets 5, C gets 6 and
        // D gets 7.
        int[] row = {startRow};

        for (DimensionTree<K, V> child : this.getChildren()) {
            child._dfsWithIdx(consumer, row);
        }
    }

    public void dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {

        // Here this node takes startRow itself: root A with the same children and startRow 5 gives
        // A 5, B 6, C 7, D 8.
        int[] row = {startRow};
        this._dfsWithIdx(consumer, row);
    }

    private void _dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, int[] idx) {

        consumer.accept(this, idx[0]++);

        for (DimensionTree<K, V> child : this.getChildren()) {
            child._dfsWithIdx(consumer, idx);
        }
    }

    public int count() {
        int[] count = {0};
        // Counts this node and all its descendants, so a lone node gives 1.
        this.dfs(c -> ++count[0]);
        return count[0];
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public void setParent(DimensionTree<K, V> parent) {
        this.parent = parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void setChildren(List<DimensionTree<K, V>> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return this.data == null ? "null" : this.data.toString();
    }

}
