/*
 * Base for generic tree nodes holding an id, a display name, a parent link, a child list, a typed
 * payload and a string-keyed detail map. addChild keeps both directions linked by setting the
 * child's parent. The open flag marks whether the node should show expanded, and TreeModel copies
 * it when mirroring the tree into a view.
 */
package kd.epm.far.business.common.control.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;

    protected String id;

    protected String name;

    protected ITreeNode<T> parent;

    protected List<ITreeNode<T>> children = new ArrayList<>();

    private T userData;

    /**
     * Starts as an empty map, so getDetailData returns null only if setDetailData was given null.
     */
    private Map<String,Object> detailData = new HashMap<>();

    //树形结构顶层ID
    private Long rootid;



    //树形构建是否已展开
    private boolean isOpened = false;

    public AbstractTreeNode(String id, String name) {
        this(id, name, null);
    }

    public AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public T getData() {
        return userData;
    }

    public void setData(T userData) {
        this.userData = userData;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }

    public void setDetailData(Map<String, Object> detailData) {
        this.detailData = detailData;
    }

    public Long getRootid() {
        return rootid;
    }

    public void setRootid(Long rootid) {
        this.rootid = rootid;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }


    @Override
    public void addChild(ITreeNode<T> child) {
        children.add(child);
        child.setParent(this);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {

        // Matches by id rather than by reference, so every child whose id equals the given one is
        // removed; returns true if at least one was. The given child's id must be non-null.
        return children.removeIf(sibling -> child.getId().equals(sibling.getId()));
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    @Override
    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public String toString() {
        return (new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE))
                .append(getId())
                .append(getName())
                .append(getData())
                .append(getChildren()).build();
    }

    @Override
    public boolean removeAll() {
        // Replaces the list instead of clearing it, so a list obtained earlier from getChildren
        // keeps its old contents.
        children = new ArrayList<>();
        return true;
    }

    @Override
    public boolean addAllChild(List<ITreeNode<T>> children){

        // Appends the given nodes without touching their parent references, unlike addChild.
        return this.children.addAll(children);
    }




}
